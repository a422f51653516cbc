/*
 * Holds the object name, bucket, endpoint text and URL that an upload reports back; Lombok adds
 * the accessors and a builder.
 */
package com.norlatix.aliyun.oss.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class OssResultBean {
    /**
     * 资源标志
     */
    private String objectName;
    /**
     * 存储桶名字
     */
    private String bucketName;
    /**
     * 节点类型
     */
    private String endpointType;
    /**
     *  资源URL
     */
    private String url;

}
