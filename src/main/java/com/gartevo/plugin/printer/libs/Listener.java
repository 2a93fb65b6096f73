package com.gartevo.plugin.printer.libs;

/**
 * 打印机连接状态的监听
 */
public interface Listener {
    /**
     * @param code DeviceConnFactoryManager 的 CONN_STATE_* 之一
     * @param msg  状态说明
     */
    void on(int code, String msg);
}
