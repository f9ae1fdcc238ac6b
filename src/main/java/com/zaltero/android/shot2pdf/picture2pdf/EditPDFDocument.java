/*
 * Opens a PDF from a path, or starts an empty document when no file exists there, then lets
 * callers strip link watermark annotations, append pages from other PDFs, queue a watermark text
 * and link, and write the result back to the same path. Each public boolean wrapper checks
 * mInitData, set by the constructor, before calling its int worker, which returns 1 on success and
 * 0 on an IOException. Inserted documents stay open in mInsertDocuments until releaseResource
 * closes them with the edited document, so saving must happen before release.
 */
package com.zaltero.android.shot2pdf.picture2pdf;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * <B>说明:</B> 对PDF进行编辑，比如去除原PDF的水印，添加新的水印等<br>
 */
public class EditPDFDocument{
    // 用于标识数据是否初始化成功
    private boolean mInitData;
    // 正在编辑的PDF文档及其路径
    private String mPdfPath;
    private PDDocument mDocument;
    // 插入的PDF文档，保存之前要一直打开
    private ArrayList<PDDocument> mInsertDocuments = new ArrayList<PDDocument>();
    // setPDFWaterAnnotTextFromJni设置的水印，保存时加到还没有水印的页面上
    private String mWaterText;
    /**
     * Link target of the queued watermark; read only when mWaterText is non-null at save time.
     */
    private String mWaterUrl;

    /**
     * 该方法只在构造函数中使用，加载指定路径的PDF文件
     *
     * @return 非0表示加载成功，0表示加载失败
     */
    public int loadPDFDocumentFromJni(String pdfPath){
        // Stored before loading, so a later save writes to this path even when the file did not
        // exist yet.
        mPdfPath = pdfPath;
        try{
            File file = new File(pdfPath);
            // A missing file gives a fresh empty document instead of a failure; only an error
            // while loading an existing file returns 0.
            mDocument = file.exists() ? Loader.loadPDF(file) : new PDDocument();
            return 1;
        }catch(IOException e){
            return 0;
        }
    }

    /** 释放PDF文档资源 */
    public void releasePDFDocumentFromJni(){
        // The edited document joins the list so one loop closes it and every inserted document;
        // close errors are swallowed so the remaining documents still get closed.
        mInsertDocuments.add(mDocument);
        for(PDDocument document : mInsertDocuments){
            try{
                if(document != null){
                    document.close();
                }
            }catch(IOException e){
            }
        }
        mInsertDocuments.clear();
    }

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
    public int removePDFWaterAnnotFromJni(){
        try{
            for(PDPage page : mDocument.getPages()){
                List<PDAnnotation> annotations = new ArrayList<PDAnnotation>();
                for(PDAnnotation annotation : page.getAnnotations()){
                    // Every annotation not named WATER_ANNOT_NAME is kept, and the filtered list
                    // replaces the page's list.
                    if(!Picture2PDF.isURLWaterAnnot(annotation)){
                        annotations.add(annotation);
                    }
                }
                page.setAnnotations(annotations);
            }
            return 1;
        }catch(IOException e){
            return 0;
        }
    }

    /**
     * 该方法用于将指定路径的PDF文件插入到当前文档中
     * 
     * @param tempPath 一个PDF文件路径，表示将要插入的Doc文档
     * @return 非0表示插入PDF文档成功，0表示插入PDF文档失败
     */
    public int insertPDFFileToDocFromJni(String tempPath){
        try{
            PDDocument document = Loader.loadPDF(new File(tempPath));
            // Added before any page is imported, so the document is still closed on release even
            // if importing fails partway.
            mInsertDocuments.add(document);
            for(PDPage page : document.getPages()){
                // Pages are appended after the existing ones, in source order.
                mDocument.importPage(page);
            }
            return 1;
        }catch(IOException e){
            return 0;
        }
    }

    /** 实现对PDF的编辑功能 */
    /** 功能一，用于去除原PDF中的水印 */
    public EditPDFDocument(String pdfPath){
        // mInitData gates every wrapper except releaseResource; after a failed load mDocument is
        // null, and those wrappers return false without touching it.
        if(loadPDFDocumentFromJni(pdfPath) != 0){
            mInitData = true;
        }else{
            mInitData = false;
        }
    }

    // 用于去除PDF中网页水印
    public boolean removePDFWater(){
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
        releasePDFDocumentFromJni();
    }

    // 设置PDF的水印注解
    public int setPDFWaterAnnotTextFromJni(boolean bWeb, String waterText, String url){
        // Only stores the values and returns 1; nothing reaches the pages until
        // savePDFDocumentFromJni runs.
        mWaterText = waterText;
        mWaterUrl = url;
        return 1;
    }

    public boolean setWaterAnnot(boolean bWeb, String waterText, String url){
        if(mInitData && setPDFWaterAnnotTextFromJni(bWeb, waterText, url) != 0){
            return true;
        }else{
            return false;
        }
    }

    // 保存编辑后的PDF文档
    public int savePDFDocumentFromJni(){
        try{
            // A null mWaterText means no watermark was queued, so the pages are saved unchanged.
            if(mWaterText != null){
                for(PDPage page : mDocument.getPages()){
                    boolean hasWater = false;
                    for(PDAnnotation annotation : page.getAnnotations()){
                        // Any existing link watermark on a page, including one written by
                        // Picture2PDF, stops another being added, so repeated saves do not stack
                        // watermarks.
                        hasWater |= Picture2PDF.isURLWaterAnnot(annotation);
                    }
                    if(!hasWater){
                        Picture2PDF.addURLWaterAnnot(mDocument, page, mWaterText, mWaterUrl);
                    }
                }
            }
            // 先写到内存：加载的文件可能就是要保存的文件
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            mDocument.save(data);
            // The target file is opened only after the whole document has been serialized, so an
            // exception from save leaves the existing file as it was.
            FileOutputStream file = new FileOutputStream(mPdfPath);
            file.write(data.toByteArray());
            file.close();
            return 1;
        }catch(IOException e){
            return 0;
        }
    }

    public boolean savePDFDocument(){
        if(mInitData && savePDFDocumentFromJni() != 0){
            return true;
        }else{
            return false;
        }
    }
}
