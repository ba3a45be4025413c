/*
 * Stand-in for another vendor's SDK (hc.mhis.paic.com.essclibrary.EsscSDK), which can't be had:
 * only what the social-security-card screens call, the colours of their title bars.
 */
package hc.mhis.paic.com.essclibrary;

public class EsscSDK {

    private static final EsscSDK INSTANCE = new EsscSDK();

    public static EsscSDK getInstance() {
        return INSTANCE;
    }

    public String getTitleColor() {
        return "#1565C0";
    }

    public String getTextColor() {
        return "#FFFFFF";
    }

    public String getBackIconColor() {
        return "#FFFFFF";
    }
}
