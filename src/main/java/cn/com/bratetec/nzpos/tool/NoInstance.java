/*
 * Base for static helpers: its constructor always throws, so no subclass can ever be instantiated.
 */
package cn.com.bratetec.nzpos.tool;

/**
 * 工具类基类：只有静态成员，不可实例化
 */
public class NoInstance {
    protected NoInstance() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }
}
