package com.zaltero.android.shot2pdf.picture2pdf;

import android.graphics.Bitmap;

/**
 * 功能介绍：<br>
 * 1.实现一个PDF文件创建的完整过程；<br>
 * 2.可以向该PDF文件中添加图片；<br>
 * 3.可以添加水印(包括图片水印和文字水印)；<br>
 * 4.可以创建一个空的PDF文件<br>
 *
 */
public class Picture2PDF{
	// 用于标识数据是否初始化成功
    private boolean mInitData;
    
    /*
     * 创建一个PDFDoc实例
     */
    public native int creatorPDFDocument();
    
    /*
     * 向PDF文档中添加一页的图片，以及文件的真实大小，该文件以文件路径形式给
     */
    public native int insertPicture2Doc(String filePath, int width, int height);

    /*
     * 向PDF文档中添加一页bitmap形式的图片
     */
    public native int insertPicture(Bitmap bitmap);
    
    /*
     * 向PDF文档中添加图片水印
     */
    public native int insertWaterMark(Bitmap bitmap);
    
    /*
     * 向PDF文档中添加文字水印
     */
    public native int insertWaterTextAnnot(String waterText);
    
    /*
     * 向PDF文档中添加带链接的水印
     */
    public native int insertURLWaterAnnot(String waterText, String url);
    
    /*
     * 将PDF文档中添加图片或水印后的文件以filePath形式保存
     */
    public native int savePDFDoc2File(String filePath);
    
    /*
     * 释放资源
     */
    public native void releasePDFDocument();
    
    /***************************************************************/
    /** 
     * 下面是JAVA实现的各种接口
     */
    public Picture2PDF(){
    	// A zero result from creating the native document leaves mInitData false, so every add and
    	// insert method returns false without reaching native code.
    	if(creatorPDFDocument() != 0){
            mInitData = true;
        }else{
        	mInitData = false;
        }
    }
    
    /** 向PDF文档中添加图片路径的一页图片 */
    public boolean addPictureFile2PDF(String filePath, int width, int height){
    	// Width and height go to native code unchecked; the native method's comment calls them the
    	// file's real size.
    	if(mInitData && insertPicture2Doc(filePath, width, height) != 0){
            return true;
        }else{
            return false;
        }
    }
    
    /** 向PDF文档中添加bitmap形式的一页图片 */
    public boolean addPicture2PDF(Bitmap bitmap){
    	// Short-circuit evaluation: the native call runs only after a successful constructor, and
    	// a nonzero native result means the page was added.
    	if(mInitData && insertPicture(bitmap) != 0){
            return true;
        }else{
            return false;
        }
    }
    
    /** 向PDF文档中添加图片水印 */
    public boolean addWaterMark2PDF(Bitmap bitmap){
    	if(mInitData && insertWaterMark(bitmap) != 0){
            return true;
        }else{
            return false;
        }
    }
    
    /** 向PDF文档中添加文本水印 */
    public boolean insertWaterText2PDF(String waterText){
    	if(mInitData && insertWaterTextAnnot(waterText) != 0){
            return true;
        }else{
            return false;
        }
    }
    
    /** 向PDF文档中添加带链接的水印 */
    public boolean insertURLWater2PDF(String waterText, String url){
    	if(mInitData && insertURLWaterAnnot(waterText, url) != 0){
            return true;
        }else{
            return false;
        }
    }
    
    /** 将PDF文档保存到filePath */
    public boolean createPDFFile(String filePath){
    	if(savePDFDoc2File(filePath) != 0){
    		return true;
    	}else{
    		return false;
    	}
    }
    
    /** 释放资源 */
    public void releaseResource(){
    	// Called without checking mInitData, so the native release also runs after a failed
    	// create.
    	releasePDFDocument();
    }
}
