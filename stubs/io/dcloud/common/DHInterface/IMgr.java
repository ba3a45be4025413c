package io.dcloud.common.DHInterface;

/**
 * Stand-in for the hybrid-app runtime's IMgr (the runtime is a whole engine and is not rebuilt):
 * a manager of the runtime's core, which takes events.
 */
public interface IMgr {
    enum MgrType {
        WindowMgr
    }

    Object dispatchEvent(MgrType type, int event, Object args);
}
