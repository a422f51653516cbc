package com.norlatix.aliyun.oss;

import com.norlatix.aliyun.oss.cfg.EndpointType;
import com.norlatix.aliyun.oss.util.OssClientUtil;

import java.io.FileNotFoundException;

import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class OssApplication {
    /**
     * Runs ten presigned-URL requests through one OssClientUtil and prints the elapsed milliseconds;
     * style is built but never passed to getObject.
     */
    public static void main(String[] args) throws FileNotFoundException, InterruptedException {
        OssClientUtil clientUtil = new OssClientUtil(EndpointType.HANG_ZHOU,"rn-cz-h5-resources","YOUR_ACCESS_KEY_ID","YOUR_ACCESS_KEY_SECRET");

        String style = "image/resize,m_fixed,w_100,h_100/rotate,90";
        long begin = System.currentTimeMillis();
        for (int i=0;i<10;i++){
            // The 100 is minutes, so each printed URL stays valid for 100 minutes from its own
            // request.
            String object = clientUtil.getObject("e350c9b6-82cb-4030-a1fe-ba6520731298.jpg", 100);
            System.out.println(object);
        }
        long end = System.currentTimeMillis();
        System.out.println(end-begin);
    }
}
