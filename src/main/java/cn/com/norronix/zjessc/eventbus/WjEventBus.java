/*
 * Lazily creates one shared bus that keeps a list of consumers for each tag, in the order they
 * were registered. post runs every consumer of that tag one after another, synchronously on the
 * calling thread, passing the same data object. A tag that has no consumers is ignored.
 */
package cn.com.norronix.zjessc.eventbus;

import cn.com.norronix.zjessc.callback.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Events of the SDK to its caller ("getArea", "close", "openfingerprint", "closefingerprint"):
 * the caller registers a consumer per tag.
 */
public class WjEventBus {

    public static WjEventBus mInstance;
    public Map<String, List<Consumer<Object>>> consumers = new HashMap<>();

    public static WjEventBus getInit() {
        if (mInstance == null) {
            synchronized (WjEventBus.class) {
                if (mInstance == null) {
                    mInstance = new WjEventBus();
                }
            }
        }
        return mInstance;
    }

    public void register(String tag, Consumer<Object> consumer) {
        List<Consumer<Object>> list = consumers.get(tag);
        if (list == null) {
            list = new ArrayList<>();
            consumers.put(tag, list);
        }
        list.add(consumer);
    }

    /**
     * Posting a tag that nobody registered does nothing. A consumer registered twice under the
     * same tag is called twice.
     */
    public void post(String tag, Object data) {
        List<Consumer<Object>> list = consumers.get(tag);
        if (list == null) return;
        for (Consumer<Object> consumer : list) {
            consumer.accept(data);
        }
    }
}
