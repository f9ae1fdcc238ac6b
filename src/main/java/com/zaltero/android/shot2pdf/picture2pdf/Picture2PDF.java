/*
 * Builds a new PDF in memory: the constructor creates an empty document, each Bitmap added through
 * insertPicture becomes its own page sized to the image, link watermark annotations can be put on
 * the pages present at that moment, and the document is saved to a path and then closed. Public
 * boolean wrappers check mInitData before calling int workers that return 1 on success and 0 on an
 * IOException. addURLWaterAnnot and isURLWaterAnnot are shared with EditPDFDocument, which finds
 * watermarks by the annotation name written here.
 */
package com.zaltero.android.shot2pdf.picture2pdf;

import android.graphics.Bitmap;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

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
    // 正在创建的PDF文档
    private PDDocument mDocument;
    // 带链接的水印注解的名字，EditPDFDocument据此找到并去除水印
    static final String WATER_ANNOT_NAME = "WaterAnnot";
    
    /*
     * 创建一个PDFDoc实例
     */
    public int creatorPDFDocument(){
        // Always returns 1, so mInitData is always true after construction.
        mDocument = new PDDocument();
        return 1;
    }
    
    /*
     * 向PDF文档中添加一页的图片，以及文件的真实大小，该文件以文件路径形式给
     */
    public native int insertPicture2Doc(String filePath, int width, int height);

    /*
     * 向PDF文档中添加一页bitmap形式的图片
     */
    public int insertPicture(Bitmap bitmap){
        try{
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // The bitmap is re-encoded as JPEG at quality 90 of 100 so JPEGFactory can embed the
            // JPEG bytes directly.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            PDImageXObject image = JPEGFactory.createFromByteArray(mDocument, jpeg.toByteArray());
            // One pixel maps to one point: a 1080x1920 bitmap gives a 1080x1920 pt page, and
            // drawing at 0,0 with the image's own size fills it exactly.
            PDPage page = new PDPage(new PDRectangle(image.getWidth(), image.getHeight()));
            mDocument.addPage(page);
            PDPageContentStream content = new PDPageContentStream(mDocument, page);
            content.drawImage(image, 0, 0);
            content.close();
            return 1;
        }catch(IOException e){
            return 0;
        }
    }
    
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
    public int insertURLWaterAnnot(String waterText, String url){
        try{
            // Only pages that exist now get the watermark; pages added after this call have none.
            for(PDPage page : mDocument.getPages()){
                addURLWaterAnnot(mDocument, page, waterText, url);
            }
            return 1;
        }catch(IOException e){
            return 0;
        }
    }
    
    /*
     * 将PDF文档中添加图片或水印后的文件以filePath形式保存
     */
    public int savePDFDoc2File(String filePath){
        try{
            mDocument.save(new File(filePath));
            return 1;
        }catch(IOException e){
            return 0;
        }
    }
    
    /*
     * 释放资源
     */
    public void releasePDFDocument(){
        try{
            mDocument.close();
        }catch(IOException e){
        }
    }

    /*
     * 在页面左上角添加带链接的水印注解：注解的外观显示水印文字，点击打开url
     */
    static void addURLWaterAnnot(PDDocument document, PDPage page, String waterText, String url) throws IOException{
        // Helvetica is one of the standard 14 fonts, so no font file is embedded; its string
        // widths come in units of 1/1000 of the font size.
        PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        float fontSize = 12;
        PDRectangle box = page.getMediaBox();
        // The box sits at the page's top-left corner, 16 pt tall; for a string width of 2500 units
        // the width is 2500 / 1000 * 12 + 4 = 34 pt, and on a 1920 pt tall page starting at 0 its
        // bottom edge is 1920 - 16 = 1904.
        PDRectangle rect = new PDRectangle(box.getLowerLeftX(), box.getUpperRightY() - fontSize - 4,
                font.getStringWidth(waterText) / 1000 * fontSize + 4, fontSize + 4);

        PDAppearanceStream appearance = new PDAppearanceStream(document);
        // The bounding box has the same size as rect but starts at 0,0 in the appearance's own
        // space, so the appearance maps onto the annotation without scaling.
        appearance.setBBox(new PDRectangle(rect.getWidth(), rect.getHeight()));
        // An empty resources dictionary gives the content stream a place to register the font it
        // sets.
        appearance.setResources(new PDResources());
        PDPageContentStream content = new PDPageContentStream(document, appearance);
        content.setNonStrokingColor(1f, 0f, 0f);
        content.beginText();
        content.setFont(font, fontSize);
        // The baseline starts 2 pt in and 4 pt up, matching the 4 pt added to width and height so
        // the text has padding inside the box.
        content.newLineAtOffset(2, 4);
        content.showText(waterText);
        content.endText();
        content.close();
        PDAppearanceDictionary appearanceDictionary = new PDAppearanceDictionary();
        appearanceDictionary.setNormalAppearance(appearance);

        PDActionURI action = new PDActionURI();
        action.setURI(url);
        PDBorderStyleDictionary border = new PDBorderStyleDictionary();
        // Zero width hides the link's outline so only the red text is visible.
        border.setWidth(0);
        PDAnnotationLink link = new PDAnnotationLink();
        // isURLWaterAnnot checks this name and nothing else, so changing it would stop
        // EditPDFDocument finding watermarks written under the old name.
        link.setAnnotationName(WATER_ANNOT_NAME);
        link.setContents(waterText);
        link.setRectangle(rect);
        link.setBorderStyle(border);
        link.setAction(action);
        link.setAppearance(appearanceDictionary);
        // The page's list is appended to and set back, so the page's annotation array ends up
        // holding the new link.
        List<PDAnnotation> annotations = page.getAnnotations();
        annotations.add(link);
        page.setAnnotations(annotations);
    }

    static boolean isURLWaterAnnot(PDAnnotation annotation){
        // The constant is on the left, so an annotation without a name gives false instead of
        // throwing.
        return WATER_ANNOT_NAME.equals(annotation.getAnnotationName());
    }
    
    /***************************************************************/
    /** 
     * 下面是JAVA实现的各种接口
     */
    public Picture2PDF(){
    	if(creatorPDFDocument() != 0){
            mInitData = true;
        }else{
        	mInitData = false;
        }
    }
    
    /** 向PDF文档中添加图片路径的一页图片 */
    public boolean addPictureFile2PDF(String filePath, int width, int height){
    	if(mInitData && insertPicture2Doc(filePath, width, height) != 0){
            return true;
        }else{
            return false;
        }
    }
    
    /** 向PDF文档中添加bitmap形式的一页图片 */
    public boolean addPicture2PDF(Bitmap bitmap){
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
    	// Unlike the other wrappers this skips the mInitData check, which the constructor always
    	// sets to true.
    	if(savePDFDoc2File(filePath) != 0){
    		return true;
    	}else{
    		return false;
    	}
    }
    
    /** 释放资源 */
    public void releaseResource(){
    	releasePDFDocument();
    }
}
