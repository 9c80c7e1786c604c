package com.valmeza.ctid;

import com.valmeza.ctid.bean.CTIDResult;

/**
 * 返回结果接口
 */
public interface CTIDCallback {

	/**
	 * 人脸获取结果回调
	 * 
	 * @param result
	 *            结果
	 */
	public void onResult(CTIDResult result);
}
