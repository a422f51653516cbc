/*
 * Marks an empty class, with no fields or methods, as a Spring component.
 */
package com.norlatix.aliyun.oss.cfg;

import org.springframework.stereotype.Component;

@Component
public class OssClientCfg {
}
