/*
 * Maps an OSS region to its public and internal hosts.
 */
package com.norlatix.aliyun.oss.cfg;

/**
 * OSS 终端节点；设置系统属性 oss.endpoint 时 getMsg() 返回它（如 localhost:9000）
 */
public enum EndpointType {
    HANG_ZHOU("oss-cn-hangzhou.aliyuncs.com", "oss-cn-hangzhou-internal.aliyuncs.com");

    /**
     * 外网节点
     */
    private final String msg;
    /**
     * 内网节点
     */
    private final String url;

    EndpointType(String msg, String url) {
        this.msg = msg;
        this.url = url;
    }

    public String getMsg() {
        // The property is read on every call, so setting or clearing it later takes effect without
        // reloading the enum.
        return System.getProperty("oss.endpoint", msg);
    }

    public String getUrl() {
        return url;
    }
}
