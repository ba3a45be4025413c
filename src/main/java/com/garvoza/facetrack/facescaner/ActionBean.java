/*
 * Bean that holds one detected action code in type, with a getter, a setter and a toString for
 * logging.
 */
package com.garvoza.facetrack.facescaner;

import com.garvoza.base.bean.KeepNotProguard;

/**
 * 一帧检测到的动作: 0 无, 1 眨眼, 2 张嘴, 3 摇头, 4 点头
 */
@KeepNotProguard
public class ActionBean {

    public int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "ActionBean{type=" + type + '}';
    }
}
