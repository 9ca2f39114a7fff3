/*
 * One page of styles from a request: request id, shared image path, node id, and page number and
 * count. Only some fields have accessors; pageNumber and pageCount are read and written directly.
 */
package com.galvotec.epos.model;

import java.util.List;

public class StyleInfo
{

	public String requstid;
	public String imagepath;
	public List<StyleDetail> styles;
	public String sysNodeId;
	public int pageNumber;
	public int pageCount;
	public String getSysNodeId() {
		return sysNodeId;
	}
	public void setSysNodeId(String sysNodeId) {
		this.sysNodeId = sysNodeId;
	}
	public String getImagepath() {
		return imagepath;
	}
	public void setImagepath(String imagepath) {
		this.imagepath = imagepath;
	}
	public String getRequstid() {
		return requstid;
	}
	public void setRequstid(String requstid) {
		this.requstid = requstid;
	}
	public List<StyleDetail> getStyles() {
		return styles;
	}
	/**
	 * Stores the very list passed in, not a copy.
	 */
	public void setStyles(List<StyleDetail> styles) {
		this.styles = styles;
	}

}
