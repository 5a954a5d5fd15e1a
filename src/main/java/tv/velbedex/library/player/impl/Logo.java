/*
 * Overlay logo settings read from an AMF object: image URL, click URL, alignment slot, margin and
 * a mobile flag. Instances can only be built through parse, which fills in defaults for missing
 * values.
 */
package tv.velbedex.library.player.impl;

import tv.velbedex.library.player.impl.rtmp.AmfObject;

public class Logo {
	/**
	 * Alignment slots are numbered row by row on a 3×3 grid, top-left as 0 to bottom-right as 8.
	 */
	public static final int ALIGN_TOP_LEFT = 0;
	public static final int ALIGN_TOP_MIDDLE = 1;
	public static final int ALIGN_TOP_RIGHT = 2;
	public static final int ALIGN_MIDDLE_LEFT = 3;
	public static final int ALIGN_MIDDLE_RIGHT = 5;
	public static final int ALIGN_BOTTOM_LEFT = 6;
	public static final int ALIGN_BOTTOM_MIDDLE = 7;
	public static final int ALIGN_BOTTOM_RIGHT = 8;
	
	public String url;
	public String clickurl;
	public int align;
	public int margin;
	public boolean mobile;
	
	private Logo(String url, String clickurl, int align, int margin, boolean mobile) {
		super();
		this.url = url;
		this.clickurl = clickurl;
		this.align = align;
		this.margin = margin;
		this.mobile = mobile;
	}

	/**
	 * Returns null only when all five values are absent. Otherwise a missing align defaults to
	 * ALIGN_TOP_RIGHT, margin to 0 and mobile to false. Align is not checked against the
	 * constants.
	 */
	public static Logo parse(AmfObject obj) {
		String url = obj.chainExtractString("url");
		String clickurl = obj.chainExtractString("clickUrl");
		// The camel-case key is tried first; the all-lowercase key is read only when that one is
		// missing.
		if (clickurl == null) {
			clickurl = obj.chainExtractString("clickurl");
		}
		Integer align = obj.chainExtractInteger("align");
		Integer margin = obj.chainExtractInteger("margin");
		Boolean mobile = obj.chainExtractBooleanObj("mobile");
		
		if (url == null && clickurl == null && align == null && margin == null && mobile == null) {
			return null;
		}
		
		return new Logo(url, clickurl, align != null ? align : ALIGN_TOP_RIGHT, margin != null ? margin : 0, mobile != null ? mobile : false);
	}
}
