package com.norlatix.aliyun.oss.util;

import com.aliyun.oss.HttpMethod;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.model.CannedAccessControlList;
import com.aliyun.oss.model.CopyObjectRequest;
import com.aliyun.oss.model.CreateBucketRequest;
import com.aliyun.oss.model.DataRedundancyType;
import com.aliyun.oss.model.GeneratePresignedUrlRequest;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.PutObjectRequest;
import com.aliyun.oss.model.StorageClass;
import com.norlatix.aliyun.oss.cfg.EndpointType;
import com.norlatix.aliyun.oss.model.OssResultBean;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

/**
 * Each operation takes a new client from getClient and shuts it down after use.
 */
public class OssClientUtil {
    /**
     * 终端节点
     */
    private EndpointType endpointType;
    /**
     * 基础桶
     */
    private String bucketName;
    /**
     * accessId
     */
    private String accessKeyId;
    /**
     * accessKey
     */
    private String accessKeySecret;

    /**
     * Credentials and default bucket are needed by every operation that uses getClient or
     * this.bucketName.
     */
    public OssClientUtil(EndpointType endpointType, String bucketName, String accessKeyId, String accessKeySecret) {
        this.endpointType = endpointType;
        this.bucketName = bucketName;
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
    }

    /**
     * Leaves bucketName and credentials null, so building a client or any default-bucket call gets
     * null values.
     */
    public OssClientUtil(EndpointType endpointType) {
        this.endpointType = endpointType;
    }


    /**
     * 获取Client
     * @return
     */
    public OSS getClient(){
        // Operations shut their client down after use, so each call builds a new one.
        return new OSSClientBuilder().build(endpointType.getMsg(), this.accessKeyId, this.accessKeySecret);
    }

    /**
     * 上传文件
     * @param fileName          文件名
     * @param bucketName        桶
     * @param inputStream       输入流
     * @param isLocal           是否为同区域
     * @return                  返回封装类
     */
    public OssResultBean upLoadFile(String fileName, String bucketName, InputStream inputStream, CannedAccessControlList cannedAccessControlList, boolean isLocal){
        //获取连接
        OSS ossClient = this.getClient();
        //创建上传对象
        PutObjectRequest putObjectRequest = new PutObjectRequest(bucketName,fileName,inputStream);
        // A fresh metadata object carries only the ACL; no content type or length is set.
        ObjectMetadata metadata = new ObjectMetadata();
        //设置权限
        metadata.setObjectAcl(cannedAccessControlList);
        putObjectRequest.setMetadata(metadata);

        //上传文件
        ossClient.putObject(putObjectRequest);

        // The isLocal argument is overwritten below: an endpoint URL containing "internal" alone
        // decides which host goes into the link.
        String url = null;

        //判断是否同区域
        isLocal = false;
        if (endpointType.getUrl().contains("internal")){
            isLocal = true;
        }
        if (isLocal){
            url = "https://"+bucketName+"."+endpointType.getUrl()+"/"+fileName;
        }else{
            url = "https://"+bucketName+"."+endpointType.getMsg()+"/"+fileName;
        }

        OssResultBean ossResultBean = OssResultBean.builder().bucketName(bucketName).objectName(fileName)
                .endpointType(endpointType.getMsg()).url(url).build();
        // Shuts down this call's client; getClient builds a new one for the next call.
        ossClient.shutdown();
        return ossResultBean;
    }

    /**
     * 快捷写法（建议）
     * @param fileName
     * @param inputStream
     * @param isLocal
     * @return
     */
    public String upLoadFile(String fileName,InputStream inputStream,boolean isLocal){
        // Always uploads to the default bucket as PublicRead and returns only the URL.
        return this.upLoadFile(fileName,this.bucketName,inputStream,CannedAccessControlList.PublicRead,isLocal).getUrl();
    }

    /**
     * 默认外网上传
     * @param fileName
     * @param inputStream
     * @return
     */
    public OssResultBean upLoadObject(String fileName,InputStream inputStream){
        // Passes isLocal=false, though the endpoint string still decides the host.
        return this.upLoadFile(fileName,this.bucketName,inputStream,CannedAccessControlList.PublicRead,false);
    }

    /**
     * 下载
     * @param objectName
     * @param path
     * @return
     */
    public boolean downloadFile(String objectName,String path){
        // Any failure, including a missing object or an unwritable path, is printed and reported
        // as false.
        try {
            OSS ossClient = this.getClient();
            // Writes the object to the local path, replacing any file already there.
            ossClient.getObject(new GetObjectRequest(bucketName, objectName), new File(path));
            ossClient.shutdown();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 判断是否存在该存储桶
     * @param bucketName
     * @return
     */
    public boolean containBucket(String bucketName){
        OSS ossClient = this.getClient();
        boolean exists = ossClient.doesBucketExist(bucketName);
        ossClient.shutdown();
        return exists;
    }

    /**
     * 删除文件
     * @param fileName
     * @return
     */
    public boolean rmFile(String fileName){
        // Unlike deleteFile, this swallows errors and returns false instead of throwing.
        try {
            OSS ossClient = this.getClient();
            ossClient.deleteObject(bucketName, fileName);
            ossClient.shutdown();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 创建存储空间
     * @param bucketName                    存储桶名字
     * @param storageClass                  存储类型
     * @param dataRedundancyType            冗余类型
     * @see CreateBucketRequest
     */
    public void createBucket(String bucketName, StorageClass storageClass, DataRedundancyType dataRedundancyType){
        OSS ossClient = this.getClient();
        // 创建CreateBucketRequest对象。
        CreateBucketRequest createBucketRequest = new CreateBucketRequest(bucketName);
        // 设置存储空间的存储类型。
        if (storageClass != null){
            createBucketRequest.setStorageClass(storageClass);
        }
        // 设置存储空间的数据容灾类型。
        if (dataRedundancyType != null){
            createBucketRequest.setDataRedundancyType(dataRedundancyType);
        }
        ossClient.createBucket(createBucketRequest);
        ossClient.shutdown();
    }

    public void createBucket(String bucketName){
        this.createBucket(bucketName,null,null);
    }


    /**
     * 拷贝文件
     * @param sourceBucketName                  源bucket
     * @param sourceObjectName                  源文件
     * @param destinationBucketName             目标bucket
     * @param destinationObjectName             目标文件名
     * @param metadata                          元信息，权限等
     * @param isLocal                           是否同区域
     * @return
     */
    public String copyFile(String sourceBucketName, String sourceObjectName, String destinationBucketName, String destinationObjectName, ObjectMetadata metadata, boolean isLocal){
        OSS ossClient = this.getClient();
        // 创建CopyObjectRequest对象。
        CopyObjectRequest copyObjectRequest = new CopyObjectRequest(sourceBucketName, sourceObjectName, destinationBucketName, destinationObjectName);
        // The new metadata replaces the source object's metadata on the copy.
        copyObjectRequest.setNewObjectMetadata(metadata);
        // 复制文件。
        ossClient.copyObject(copyObjectRequest);
        String url = null;
        // Here isLocal is honoured as given, unlike upLoadFile.
        if (isLocal){
            url = "https://"+destinationBucketName+"."+endpointType.getUrl()+"/"+destinationObjectName;
        }else{
            url = "https://"+destinationBucketName+"."+endpointType.getMsg()+"/"+destinationObjectName;
        }
        ossClient.shutdown();
        return url;
    }

    /**
     * 拷贝文件
     * @param sourceBucketName
     * @param sourceObjectName
     * @param destinationBucketName
     * @param destinationObjectName
     * @param isLocal
     * @return
     */
    public String copyFile(String sourceBucketName, String sourceObjectName, String destinationBucketName, String destinationObjectName, boolean isLocal){
        ObjectMetadata metadata = new ObjectMetadata();
        // Copies made through this overload are always PublicRead.
        metadata.setObjectAcl(CannedAccessControlList.PublicRead);
        return this.copyFile(sourceBucketName,sourceObjectName,destinationBucketName,destinationObjectName,metadata,isLocal);
    }

    /**
     * 删除文件
     * @param objectName
     */
    public void deleteFile(String objectName){
        // Any service exception propagates to the caller.
        OSS ossClient = this.getClient();
        ossClient.deleteObject(bucketName,objectName);
        ossClient.shutdown();
    }

    /**
     * 获取签名
     * @param objectName
     * @param time
     * @return
     */
    public String getObject(String objectName,int time){
        return this.getObject(objectName,null,time);
    }

    /**
     * 公共资源获取
     * @param objectName
     * @return
     */
    public String getObject(String objectName){
        // Unsigned link built from the getUrl host, so it only works for public-read objects.
        return "https://"+bucketName+"."+endpointType.getUrl()+"/"+objectName;
    }

    /**
     * 签名获取URL(时间单位：分钟)
     * @param objectName
     * @param style
     * @param time
     * @return
     */
    public String getObject(String objectName,String style,int time){
        OSS ossClient = this.getClient();
        // time is in minutes: 100 gives 6,000,000 ms ahead; long arithmetic, so large times don't overflow.
        Date expiration = new Date(new Date().getTime() + 1000L*60*time);
        GeneratePresignedUrlRequest req = new GeneratePresignedUrlRequest(bucketName, objectName, HttpMethod.GET);
        req.setExpiration(expiration);
        // A null style signs the plain object; otherwise the processing string, e.g.
        // resize/rotate, is part of the signed URL.
        if (style!=null){
            req.setProcess(style);
        }
        URL signedUrl = ossClient.generatePresignedUrl(req);
        ossClient.shutdown();
        return signedUrl.toString();
    }
}
