/*
 * One-method callback that WjEventBus calls with each value posted under a tag.
 */
package cn.com.norronix.zjessc.callback;

public interface Consumer<T> {
    void accept(T t);
}
