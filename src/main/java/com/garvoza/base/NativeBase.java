package com.garvoza.base;

import com.garvoza.base.bean.KeepNotProguard;

/**
 * 含native方法的类的基类
 */
@KeepNotProguard
public class NativeBase {
}
