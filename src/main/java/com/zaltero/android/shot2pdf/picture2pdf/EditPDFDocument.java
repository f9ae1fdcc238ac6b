package com.zaltero.android.shot2pdf.picture2pdf;

/**
 * <B>说明:</B> 对PDF进行编辑，比如去除原PDF的水印，添加新的水印等<br>
 */
public class EditPDFDocument{
    // 用于标识数据是否初始化成功
    private boolean mInitData;

    /**
     * 该方法只在构造函数中使用，加载指定路径的PDF文件
     *
     * @return 非0表示加载成功，0表示加载失败
     */
    public native int loadPDFDocumentFromJni(String pdfPath);

    /** 释放PDF文档资源 */
    public native void releasePDFDocumentFromJni();

    /**
     * 该方法用于去除PDF中的水印
     *
     * @return 非0表示去除水印成功，0表示去除水印失败
     */
    public native int removePDFWaterFromJni();

    /**
     * 该方法用于去除PDF中的带link的水印注解
     *
     * @return 非0表示去除水印注解成功，0表示去除失败
     */
    public native int removePDFWaterAnnotFromJni();

    /**
     * 该方法用于将指定路径的PDF文件插入到当前文档中
     * 
     * @param tempPath 一个PDF文件路径，表示将要插入的Doc文档
     * @return 非0表示插入PDF文档成功，0表示插入PDF文档失败
     */
    public native int insertPDFFileToDocFromJni(String tempPath);

    /** 实现对PDF的编辑功能 */
    /** 功能一，用于去除原PDF中的水印 */
    public EditPDFDocument(String pdfPath){
        // Only a nonzero result from the native load marks the document usable; every edit and
        // save method below checks mInitData before calling native code.
        if(loadPDFDocumentFromJni(pdfPath) != 0){
            mInitData = true;
        }else{
            mInitData = false;
        }
    }

    // 用于去除PDF中网页水印
    public boolean removePDFWater(){
        // Short-circuit evaluation: if loading failed, the native call is skipped and false is
        // returned, as in the other wrappers.
        if(mInitData && removePDFWaterFromJni() != 0){
            return true;
        }else{
            return false;
        }
    }

    // 用于去除PDF中网页的水印注解
    public boolean removePDFWaterAnnot(){
        if(mInitData && removePDFWaterAnnotFromJni() != 0){
            return true;
        }else{
            return false;
        }
    }

    // 用于将其他PDF文件插入到当前编辑的PDF文件中
    public boolean insertPDFToDocument(String tempPath){
        if(mInitData && insertPDFFileToDocFromJni(tempPath) != 0){
            return true;
        }else{
            return false;
        }
    }

    /*
     * 功能二：给PDF添加水印(水印类型可以分为注解水印和网页水印)，这些操作分成添加水印和save操作
     */
    // 释放PDF文档资源
    public void releaseResource(){
        // Not gated by mInitData, so the native release runs even when loading failed.
        releasePDFDocumentFromJni();
    }

    // 设置PDF的水印注解
    public native int setPDFWaterAnnotTextFromJni(boolean bWeb, String waterText, String url);

    /**
     * The arguments go to native code unchanged; false if loading failed or native returns 0.
     */
    public boolean setWaterAnnot(boolean bWeb, String waterText, String url){
        if(mInitData && setPDFWaterAnnotTextFromJni(bWeb, waterText, url) != 0){
            return true;
        }else{
            return false;
        }
    }

    // 保存编辑后的PDF文档
    public native int savePDFDocumentFromJni();

    public boolean savePDFDocument(){
        if(mInitData && savePDFDocumentFromJni() != 0){
            return true;
        }else{
            return false;
        }
    }
}
