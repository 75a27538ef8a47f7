/*
 * Adds one element style definition to an upload package prepared by the parent class.
 * uploadElementStyleFile finds the style directory from the page properties and copies <id>.xml
 * into the datas directory. It then parses the css and icon elements of the copy. Each icon and
 * each selector's background image is passed through PortalUtils.executeStaticResourceHandler,
 * together with an XMLConfiguration opened on the copy. Saving that configuration and setting
 * uploadStatus happen only at the end, so uploadStatus shows whether the whole sequence finished.
 */
package com.module.portal.element.util;

import java.io.File;
import java.util.Map;

import org.apache.commons.configuration.XMLConfiguration;
import org.jdom.Element;

import weaver.general.BaseBean;
import weaver.general.GCONST;

public class UploadEnvironmentElementStyle extends UploadEnvironment {

	
	public String id;

	// 上传状态，默认false
	public boolean uploadStatus = false;
	
	
	public UploadEnvironmentElementStyle(String id, String type) {
		// super runs initMustEnvironment before id is assigned, so the environment is built from
		// the constructor arguments rather than from this field.
		super(id, type);
		this.id = id;
	}
	
	
	public void uploadElementStyleFile(){
		try{
			// A blank id returns here, and uploadStatus stays false.
			if(id == null || "".equals(id))
				return;
			
			BaseBean baseBean = new BaseBean();
			String path = baseBean.getPropValue("page", "style.conf");
			// As in the parent class, the configured path loses its first character before it is
			// appended to the root.
			File toggleDirFile = new File(GCONST.getRootPath() + path.substring(1));
			
			File toggleFile = new File(toggleDirFile, id + ".xml");
			
			// When no style file exists for this id, nothing is copied and uploadStatus stays
			// false.
			if(toggleFile.exists()){
				File tempDirAppDirDatasDirElementStyleFile = new File(tempDirAppDirDatasDirFile, id + ".xml");
				ZipUtils.copyFile(toggleFile, tempDirAppDirDatasDirElementStyleFile);
				
				Element rootElement = PortalUtils.getXmlRootElement(tempDirAppDirDatasDirElementStyleFile);
				
				//------------------------css
				String css = rootElement.getChild("css").getText();
				// The css text is parsed into a map keyed by selector. Each value is a property
				// map that is read below for background-image and text.
				Map<String, Object> cssMap = PortalUtils.parseCssProperties(css);

				// If a selector or an icon element is missing, the null dereference that follows
				// lands in the catch and leaves uploadStatus false.
				Map<String, String> header = (Map<String, String>) cssMap.get(".header");
				Map<String, String> content = (Map<String, String>) cssMap.get(".content");
				Map<String, String> sparator = (Map<String, String>) cssMap.get(".sparator td");
				Map<String, String> tab2selected = (Map<String, String>) cssMap.get(".tab2selected");
				Map<String, String> tab2unselected = (Map<String, String>) cssMap.get(".tab2unselected");
				Map<String, String> tab2 = (Map<String, String>) cssMap.get(".tab2");
				
				//------------------------
				String iconLogo = rootElement.getChild("iconLogo").getText();
				String iconLock = rootElement.getChild("iconLock").getText();
				String iconUnLock = rootElement.getChild("iconUnLock").getText();
				String iconRefresh = rootElement.getChild("iconRefresh").getText();
				String iconSetting = rootElement.getChild("iconSetting").getText();
				String iconClose = rootElement.getChild("iconClose").getText();
				String iconMore = rootElement.getChild("iconMore").getText();
				String iconEsymbol = rootElement.getChild("iconEsymbol").getText();
				
				//------------------------
				String headBgi = parseBgiStr(header.get("background-image"));
				String headText = header.get("text");
				
				String contentBgi = parseBgiStr(content.get("background-image"));
				String contentText = content.get("text");
				
				String sparatorBgi = parseBgiStr(sparator.get("background-image"));
				String sparatorText = sparator.get("text");
				
				String tab2selectedBgi = parseBgiStr(tab2selected.get("background-image"));
				String tab2selectedText = tab2selected.get("text");
				
				String tab2unselectedBgi = parseBgiStr(tab2unselected.get("background-image"));
				String tab2unselectedText = tab2unselected.get("text");
				
				String tab2Bgi = parseBgiStr(tab2.get("background-image"));
				String tab2Text = tab2.get("text");
				
				// The configuration is opened on the copy in the datas directory, not on the
				// source style file, so changes made through it and the final save affect only the
				// package.
				XMLConfiguration xmlConfig = new XMLConfiguration(tempDirAppDirDatasDirElementStyleFile);
				xmlConfig.setEncoding("UTF-8");
				
				PortalUtils.executeStaticResourceHandler(this, iconLogo, xmlConfig, "iconLogo");
				PortalUtils.executeStaticResourceHandler(this, iconLock, xmlConfig, "iconLock");
				PortalUtils.executeStaticResourceHandler(this, iconUnLock, xmlConfig, "iconUnLock");
				PortalUtils.executeStaticResourceHandler(this, iconRefresh, xmlConfig, "iconRefresh");
				PortalUtils.executeStaticResourceHandler(this, iconSetting, xmlConfig, "iconSetting");
				PortalUtils.executeStaticResourceHandler(this, iconClose, xmlConfig, "iconClose");
				PortalUtils.executeStaticResourceHandler(this, iconMore, xmlConfig, "iconMore");
				PortalUtils.executeStaticResourceHandler(this, iconEsymbol, xmlConfig, "iconEsymbol");
				
				
				
				// 资源转移
				css = PortalUtils.executeStaticResourceHandler(this, headBgi, css, headText, xmlConfig);
				css = PortalUtils.executeStaticResourceHandler(this, contentBgi, css, contentText, xmlConfig);
				css = PortalUtils.executeStaticResourceHandler(this, sparatorBgi, css, sparatorText, xmlConfig);
				css = PortalUtils.executeStaticResourceHandler(this, tab2selectedBgi, css, tab2selectedText, xmlConfig);
				css = PortalUtils.executeStaticResourceHandler(this, tab2unselectedBgi, css, tab2unselectedText, xmlConfig);
				css = PortalUtils.executeStaticResourceHandler(this, tab2Bgi, css, tab2Text, xmlConfig);

				// save writes the copy back. uploadStatus is set only if every step before it ran
				// without an exception.
				xmlConfig.save();
				
				uploadStatus = true;
			}
			
		}catch(Exception e){
		}
		
	}
	
	
	/**
	 * Strips the url(" wrapper, so url("/img/h.png") becomes /img/h.png. A null passes through
	 * unchanged. An unquoted url(/img/h.png) is also returned unchanged, because both replacements
	 * need the double quote.
	 */
	public String parseBgiStr(String bgi){
		if(bgi != null){
			bgi = bgi.replace("url(\"", "");
			bgi = bgi.replace("\")", "");
		}
		return bgi;
	}
}
