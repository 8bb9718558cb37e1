package com.renrovel.apptrack;

import android.app.Activity;
import android.os.Handler;
import android.webkit.WebView;

import java.util.Map;

/**
 * Static facade. Every method forwards to SZ_AppTrack, and the deprecated variants supply default
 * arguments.
 */
public class AppTrack_2086 {

	/**
	 * These fields are read only by the static initializer. Reassigning one later does not change
	 * what was already handed to SZ_AppTrack.
	 */
	static String _VIEW_URL_ = "http://2086.oadz.com/acnt;A1;2086;*;VIEW_TOKEN_PLACEHOLDER=;";
	static String _CLICK_URL_ = "http://2086.oadz.com/ajcnt;A1;2086;*;CLICK_TOKEN_PLACEHOLDER=;";
	static String _ERROR_URL_ = "http://2086.oadz.com/aerr;A1;2086;*;ERROR_TOKEN_PLACEHOLDER=;";
	static String _RECOMMEND_URL_ = "http://p.oadz.com/arec;C1;2086;*;RECOMMEND_TOKEN_PLACEHOLDER=;";
	
	static {
		// Runs once, on first use of this class, so the four URLs are set before any method here
		// forwards a call.
		SZ_AppTrack.set_VIEW_URL_(_VIEW_URL_);
		SZ_AppTrack.set_CLICK_URL_(_CLICK_URL_);
		SZ_AppTrack.set_ERROR_URL_(_ERROR_URL_);
		SZ_AppTrack.set_RECOMMEND_URL(_RECOMMEND_URL_);
	}
	
	/**
	 * 设置是否打印日志
	 * @param isLogShow 是否打印日志
	 */
	public static void setShowLog(boolean isLogShow){
		SZ_AppTrack.setShowLog(isLogShow);
	}
	
	/**
	 * 设置OpenUrl
	 * @param openUrl app的主入口地址
	 */
	public static void setOpenUrl(String openUrl){
		SZ_AppTrack.setOpenUrl(openUrl);
	}
	
	/**
	 * 设置app版本信息：版本号
	 * @param ozappver app版本号
	 */
	public static void setOzAppVer(String ozappver){
		SZ_AppTrack.setOzAppVer(ozappver);
	}
	/**
	 * 设置app版本信息：版本号
	 * @param ozappver app版本号
	 * @deprecated 建议使用setOzAppVer方法
	 */
	@Deprecated
	public static void setOzappver(String ozappver){
		// Identical to setOzAppVer. setOzchannel and setOzsyspara likewise forward to the same
		// setters as their camel-case versions.
		SZ_AppTrack.setOzAppVer(ozappver);
	}
	
	/**
	 * 设置app版本信息：来源渠道
	 * @param ozchannel 来源渠道说明
	 */
	public static void setOzChannel(String ozchannel){
		SZ_AppTrack.setOzChannel(ozchannel);
	}
	/**
	 * 设置app版本信息：来源渠道
	 * @param ozchannel 来源渠道说明
	 * @deprecated 建议使用 setOzChannel方法
	 */
	@Deprecated
	public static void setOzchannel(String ozchannel){
		SZ_AppTrack.setOzChannel(ozchannel);
	}
	/**
	 * 设置来源
	 * @param ozsource 来源说明
	 */
	public static void setOzSource(String ozsource){
		SZ_AppTrack.setOzSource(ozsource);
	}
	
	/**
	 * 设置ozaid参数
	 * @param ozaid ozaid值
	 */
	public static void setOzaid(String ozaid){
		SZ_AppTrack.setOzaid(ozaid);
	}
	
	/**
	 * 设置ozprm键值参数
	 * @param ozprmKey 参数键
	 * @param ozprmValue 参数值
	 */
	public static void setOzprmKV(String ozprmKey, String ozprmValue){
		SZ_AppTrack.setOzprmKV(ozprmKey, ozprmValue);
	}
	
	/**
	 * 设置当前使用app的设备相关信息<br>
	 * 例：setOzSysParamKV("model", "xxxxx 手机型号")
	 * @param ozSyspParamKey 参数键
	 * @param ozSyspParamValue 参数值
	 */
	public static void setOzSysParamKV(String ozSyspParamKey, String ozSyspParamValue){
		SZ_AppTrack.setOzSysParamKV(ozSyspParamKey, ozSyspParamValue);
	}
	
	/**
	 * 设置当前使用app的设备相关信息<br>
	 * 例：setOzSysPara("model:手机型号,lan:English")
	 * @param syspara 设备相关信息
	 */
	public static void setOzSysPara(String syspara){
		SZ_AppTrack.setOzSysPara(syspara);
	}
	/**
	 * 设置当前使用app的设备相关信息<br>
	 * 例：setOzsyspara("model:手机型号,lan:English")
	 * @param syspara 设备相关信息
	 * @deprecated 建议使用 setOzSysPara
	 */
	@Deprecated
	public static void setOzsyspara(String syspara){
		SZ_AppTrack.setOzSysPara(syspara);
	}

	
	/**
	 * 设置SKU信息sp_pid（商品规格编号）sp_price（价格）sp_quantity（数量）<br>
	 * sp_stoid（分店编号）sp_color（颜色）sp_size（尺码）
	 * @param skuAttrMap 以上名称为键的map集合<br>
	 * 使用示例：<br>
	 * skuAttrMap.clear(); <br>
	 * skuAttrMap.put("sp_pid", "spid0000AA"); <br>
	 * skuAttrMap.put("sp_price", "300.0"); <br>
	 * skuAttrMap.put("sp_quantity", "1"); <br>
	 * skuAttrMap.put("sp_stoid", "0061");
	 * skuAttrMap.put("sp_color", "red"); <br>
	 * skuAttrMap.put("sp_size", "xs"); <br>
	 * AppTrack_2086.setSku(skuAttrMap);
	 */
	public static void setSku(Map<String, String> skuAttrMap){
		SZ_AppTrack.setSku(skuAttrMap);
	}
	
	/**
	 * 设置订单信息orderid（订单id）subtotal（商品小计）ordertotal（订单总额）<br>
	 * discount（折扣）SandH（运费）storeid（分店编号）
	 * @param orderAttrMap 以上名称为键的map集合<br>
	 * 使用示例：<br> 
	 * orderAttrMap.clear(); <br>
	 * orderAttrMap.put("orderid", "ID00001111"); <br>
	 * orderAttrMap.put("subtotal", "100.0"); <br>
	 * orderAttrMap.put("ordertotal", "110"); <br>
	 * orderAttrMap.put("discount", "9"); <br>
	 * orderAttrMap.put("SandH", "1");
	 * orderAttrMap.put("storeid", "0061"); <br>
	 * AppTrack_2086.setOrder(orderAttrMap);
	 */
	public static void setOrder(Map<String, String> orderAttrMap){
		SZ_AppTrack.setOrder(orderAttrMap);
	}
	
	/**
	 * 初始化WebView
	 * @param webView 要初始化的WebView
	 */
	public static void initWebView(WebView webView){
		SZ_AppTrack.initWebView(webView);
	}
	
	/**
	 * 初始化推荐模块
	 * @param recoResult 推荐结果对象
	 * @param handler 接收推荐结果的Handler
	 */
	public static void initRecoProducts(RecoResult recoResult, Handler handler){
		SZ_AppTrack.initRecoProducts(recoResult, handler);
	}
	
	/**
	 * 设置重新打开时间间隔，单位：秒
	 * @param seconds re-open时间，单位：秒
	 */
	public static void setOpenIntervalSecond(long seconds){
		// The value is in seconds, not milliseconds.
		SZ_AppTrack.setOpenIntervalSecond(seconds);
	}
	
	/**
	 * 窗口恢复时调用
	 * @param activity 窗口activity
	 */
	public static void onResume(Activity activity){
		SZ_AppTrack.onResume(activity);
	}
	
	/**
	 * 窗口暂停时调用
	 * @param activity 窗口activity
	 */
	public static void onPause(Activity activity){
		SZ_AppTrack.onPause(activity);
	}
	
	/**
	 * appOpen统计
	 * @param activity 当前页面activity
	 */
	public static void countAppOpen(Activity activity){
		SZ_AppTrack.countAppOpen(activity);
		// Printed to standard output on every call, whatever setShowLog was given.
		System.out.println("cdfg---xuf--appopen");
	}
	
	/**
	 * 页面访问统计(不带ozprm参数)
	 * @param pageTopic 页面主题
	 */
	@Deprecated
	public static void countView(String pageTopic){
		// Page title and ozprm are sent as empty strings.
		SZ_AppTrack.countView(pageTopic, "","");
	}
	
	/**
	 * 页面访问统计(带ozprm参数)
	 * @param pageTopic 页面主题
	 * @param ozprm ozprm参数<br>
	 * 例：countView("首页", "referer=AAAA&use_type=BBBB")<br>
	 * countView("订单页面", "store_id=DDDD&order_id=EEEE")
	 */
	@Deprecated
	public static void countView(String pageTopic, String ozprm){
		// ozprm moves to the third position, and the title is sent as "".
		SZ_AppTrack.countView(pageTopic, "", ozprm);
	}
	/**
	 * 页面访问统计(带ozprm参数和页面标题)
	 * @param pageTopic 页面主题
	 * @param ozPageTitle 页面title
	 * @param ozprm ozprm参数<br>
	 * 例：AppTrack_2086.countView("page2", "Search", "a=1&b=2");
	 */
	public static void countView(String pageTopic, String ozPageTitle, String ozprm){
		SZ_AppTrack.countView(pageTopic, ozPageTitle, ozprm);
	}
	/**
	 * 事件点击统计 (不带ozprm参数)
	 * @param pageTopic 页面主题
	 * @param clkObjName 点击名称
	 */
	@Deprecated
	public static void countClick(String pageTopic, String clkObjName) {
		// Title and ozprm are sent as empty strings, and clkObjName takes the third position.
		SZ_AppTrack.countClick(pageTopic, "", clkObjName, "");
	}
	/**
	 * 事件点击统计 (带ozprm参数)
	 * @param pageTopic 页面主题
	 * @param clkObjName 点击名称
	 * @param ozprm ozprm参数<br>
	 * 例：countClick("点击事件", "ok", "store_id=DDDD&order_id=EEEE")
	 */
	@Deprecated
	public static void countClick(String pageTopic, String clkObjName, String ozprm) {
		// Unlike the three-argument countView, the middle argument here is the click name, not a
		// page title. Calls from NnclickPlugin.countClick resolve to this overload.
		SZ_AppTrack.countClick(pageTopic, "", clkObjName, ozprm);
	}
	/**
	 * 事件点击统计 (带ozprm参数、页面标题和点击名称)
	 * @param pageTopic 页面主题
	 * @param ozPageTitle 页面title
	 * @param clkObjName 点击名称
	 * @param ozprm ozprm参数<br>
	 * 例：countClick("首页", "search", "点击查看", "referer=AAAA&use_type=BBBB")
	 */
	public static void countClick(String pageTopic, String ozPageTitle, String clkObjName, String  ozprm) {
		// Argument order is page topic, page title, click name, ozprm. Swapping title and click
		// name still compiles, since all four are strings.
		SZ_AppTrack.countClick(pageTopic, ozPageTitle, clkObjName, ozprm);
	}
	
	/**
	 * 错误信息统计
	 * @param thread 出错的线程
	 * @param throwable 错误信息
	 */
	public static void countError(Thread thread, Throwable throwable){
		SZ_AppTrack.countError(thread, throwable);
	}
}
