package com.garvoza.base.algorithm;

import com.garvoza.base.bean.KeepNotProguard;

/**
 * (算法)生成的buffer数据抽象,子类用于各自生成的数据
 */
@KeepNotProguard
public class BufferBean {
}
