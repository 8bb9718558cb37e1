/*
 * Records app usage events (app opens, page views, clicks and errors) and reports each one as a
 * GET request whose query string is built from shared static state. countAppOpen must run first.
 * It loads or creates a private file holding a generated device id, the activation and open times
 * and a version history, then collects device details. Later reports refuse to run while OPEN_TIME
 * is still 0. Every report is assembled under the class lock from the same positional fields plus
 * custom parameters, then sent on a new thread. onResume and onPause count resumed activities so a
 * new open is reported after a long stay in the background, and SKU and order data build up in
 * buffers that ride on the next page view.
 */
package com.renrovel.apptrack;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class SZ_AppTrack {

	/**
	 * Endpoint bases set through the protected setters; every report URL is one of these followed
	 * by '?' and the positional fields.
	 */
	private static String _VIEW_URL_= "" ;
	private static String _CLICK_URL_ = "" ;
	private static String _ERROR_URL_ = "" ;
	private static String _RECOMMEND_URL_ = "";
	/**
	 * Only gates the log helper; the missing-countAppOpen messages in the count methods call Log.e
	 * directly and always print.
	 */
	private static boolean SHOWLOG = false ;
	/**
	 * True until countAppOpen sends once; onResume sets it true again after a long enough
	 * background stay, which lets another open be reported.
	 */
	private static boolean SEND_OPEN = true ;
	/**
	 * Once a resume/pause mismatch is detected this becomes false and stays false, after which
	 * onResume and onPause only clear the activity map.
	 */
	private static boolean USE_BACKGROUND_COUNT = true;	//如果未使用onResume和onPause，设置为false，不切后台也不统计会话
	/**
	 * 1-based id of the next click on the current page; countView and countError reset it, and
	 * clicks past MAX_CLICK_TIMES_PER_VIEW are not sent.
	 */
	private static int CLICKNUM = 1 ;
	/**
	 * Number of resumes not yet matched by a pause, across all activities.
	 */
	private static int IN_FRONT = 0;
	/**
	 * How many '&'-separated version entries are kept in ozVerHistory for sending.
	 */
	private static int MAX_VERSION_NUM = 10;
	/**
	 * Generated once on first launch and persisted, so it is the same value on later launches.
	 */
	private static String DEVICE_ID = "-" ; //设备表示
	/**
	 * A URL-encoded fragment built by initDeviceInfo, so it fills a single positional slot.
	 */
	private static String DEVICE_INFO = "-";
	/**
	 * ACTIVATE_TIME, LAST_OPEN_TIME, OPEN_TIME and NOW_TIME hold seconds; BACK_TIME holds
	 * milliseconds because it is compared with System.currentTimeMillis().
	 */
	private static long ACTIVATE_TIME = 0; //第一次打开的时间
	/**
	 * Open time of the previous launch, read from the third field of the persisted file.
	 */
	private static long LAST_OPEN_TIME = 0;
	private static long OPEN_TIME = 0 ; //本次启动程序的时间
	private static long NOW_TIME = 0 ; //当前访问时间，当前时间
	private static long BACK_TIME = 0;	//进入后台的时间
	/**
	 * Seconds at which setOzaid last accepted a non-empty value, sent as ozat; it stays 0 if none
	 * was set.
	 */
	private static long OZAID_TIME = 0;
	/**
	 * onResume only warns once an activity's resume count goes above this value.
	 */
	private static long MAX_RESUME_TIMES = 10;	//最多的resume未被pause的个数，超过即打印提示日志
	private static long MAX_CLICK_TIMES_PER_VIEW = 50;	//每页点击统计上限
	/**
	 * For example, setOpenIntervalSecond(60) makes this 60000.
	 */
	private static long OPEN_INTERVAL_MSEC = 30000;	//小于该时间，不统计会话，仅统计资料；
	/**
	 * Session attributes are stored already URL-encoded, with "-" meaning unset; ozsyspara is the
	 * exception and is kept exactly as given.
	 */
	private static String ozav = "-";
	private static String ozVerHistory = "-";
	private static String ozch = "-";
	private static String ozOpenSrc = "-";
	private static String ozAId = "-";
	private static String ozsyspara = "-";
	private static String prePageTopic = "-";	//发生错误时，附上上个页面信息
	/**
	 * 1-based suffixes for the next sp_skuN and sp_orderN keys; the clear helpers reset them to 1.
	 */
	private static int skuIndex = 1;
	private static int orderIndex = 1;
	private static StringBuffer skuList = new StringBuffer("");
	private static StringBuffer orderList = new StringBuffer("");
	
	/**
	 * Application context captured by initTimeUserId; requestURL and getNetType use it, so
	 * countAppOpen must have run before they do.
	 */
	private static Context context = null;
	private static TelephonyManager tManager = null ;
	private static Random random = new Random();
	/**
	 * Resume count per activity class name. An entry is removed when its count reaches zero, so
	 * size() is the number of classes currently resumed.
	 */
	private static HashMap<String, Integer> activeActivityMap = new HashMap<String, Integer>();	//处于前台的activity计数
	/**
	 * Sent with every later report; a repeated key overwrites the earlier value.
	 */
	private static HashMap<String, String> sysParaMap = new HashMap<String, String>();			//扩展参数map
	/**
	 * Sent with the next report only, because getOzprm clears it after use.
	 */
	private static HashMap<String, String> ozprmParaMap = new HashMap<String, String>();		//临时扩展map
	
	
	/**
	 * 设定是否在logcat显示统计过程的日志，default是false
	 * @param isLogShow
	 * @return void
	 */
	public static void setShowLog(boolean isLogShow){
		SHOWLOG = isLogShow;
	}
	
	/**
	 * 在服务端需要设置了「带参数启动app地址」，通过分析地址中的ozaid，在分析该aid时，传入完整的地址即可
	 * @param openUrl
	 * 			如http://www.tracker.example/urllink/10/xxx?ozaid=0104
	 * @return void
	 */
	public static void setOpenUrl(String openUrl){
		// getParameter returns the last ozaid value, or null, which setOzaid ignores; for example
		// "…?a=1&ozaid=7" gives "7".
		String ozaid = getParameter(openUrl, "ozaid");
		setOzaid(ozaid);
	}
	
	/**
	 * 设定会话属性ozav，一般请设置为版本号，方便版本监控，自定义。
	 * @param version
	 * @return void
	 */
	public static void setOzAppVer(String version){
		// Stored encoded so it can be pasted into the query string; an empty string keeps the
		// previous value.
		if(!"".equals(version))
			ozav = encodeStr(version).replaceAll("\\+", "%20");
		return;
	}
	
	/**
	 * 设定会话属性ozch。一般指定为安装渠道号。
	 * @param channel
	 * @return void
	 */
	public static void setOzChannel(String channel){
		if(channel != null && !"".equals(channel))
			ozch = encodeStr(channel).replaceAll("\\+", "%20");
		return ;
	}
	
	/**
	 * 设定会话属性ozopensrc。
	 * @param openSource
	 * @return void
	 */
	public static void setOzSource(String openSource){
		if(openSource != null && !"".equals(openSource))
			ozOpenSrc = encodeStr(openSource).replaceAll("\\+", "%20");
		return;
	}
	
	/**
	 * 在服务端需要设置了「带参数启动app地址」，通过分析地址中的ozaid，而设定会话属性ozaid。
	 * @param ozaid
	 * @return void
	 */
	public static void setOzaid(String ozaid){
		// Besides the encoded id, the time in seconds is recorded and sent as ozat.
		if(ozaid != null && !"".equals(ozaid)) {
			ozAId = encodeStr(ozaid).replaceAll("\\+", "%20");
			OZAID_TIME = System.currentTimeMillis() / 1000 ;
		}
		return;
	}
	
	
	/**
	 * ozprm方式，自定义资料参数对，key是标识名(一级，缺省) 或(二级，略过)如：sex、age；value是取值，如：女、32
	 * @param key
	 * @param value
	 * @return void
	 */
	public static void setOzprmKV(String key, String value){
		// Keys and values are encoded individually; getOzprm later joins them as "&key=value". For
		// example, ("sex","f") adds "&sex=f" to the next report only.
		if(key != null && !"".equals(key)){
			key = encodeStr(key).replaceAll("\\+", "%20");
		}
		if(value != null && !"".equals(value)){
			value = encodeStr(value).replaceAll("\\+", "%20");	
		}
		synchronized (SZ_AppTrack.class) {
			ozprmParaMap.put(key, value);
		}
	}
	
	/**
	 * 默认方式，自定义系统参数对，key是标识名(一级，缺省) 或(二级，略过)如：ozos、oscr；value是取值，如：女、32
	 * @param key
	 * @param value
	 * @return void
	 */
	public static void setOzSysParamKV(String key, String value){
		// Unlike setOzprmKV, these entries are never cleared, so they go out with every later
		// report.
		if(key != null && !"".equals(key)){
			key = encodeStr(key).replaceAll("\\+", "%20");
		}
		if(value != null && !"".equals(value)){
			value = encodeStr(value).replaceAll("\\+", "%20");	
		}
		synchronized (SZ_AppTrack.class) {
			sysParaMap.put(key, value);
		}
	}
	
	/**
	 * 将ozsyspara赋值给sysparam传入，发送给统计服务器。
	 * @param syspara
	 * @return void
	 */
	public static void setOzSysPara(String syspara){
		// Stored raw; getSysExtParams appends it after "&" before encoding the whole system block.
		if(!"".equals(syspara))
			ozsyspara = syspara;
		return;
	}
	
	/**
	 * type 是 每件商品名称（一级）;
	 * sp_uid=用户id（二级，一般选填）;
	 * sp_csid=销售渠道代码（二级）;
	 * sp_wcode=商户代码（二级）、
	 * sp_cid=类别id（二级）;
	 * sp_bid=品牌id（二级）;
	 * sp_sid=商品款式编码id（二级）;
	 * sp_master=商品主商品id（二级）;
	 * sp_sub=商品子商品id（二级）;
	 * sp_sprice=售价（二级）;
	 * sp_mprice=市场价（二级）; 
	 * sp_nums=数量（二级）;
	 * sp_pro=促销（二级）
	 * @param skuAttrMap : Map<String, String> 商品属性集合。key值务必使用如上指定的sp_uid、sp_csid等参数名，注意：角标令默认从1自增。
	 * @return void
	 */
	public static void setSku(Map<String, String> skuAttrMap){
		
		// Each attribute becomes "&key=encodedValue", and the whole fragment is encoded again
		// under sp_skuN. For example, a first call with {sp_nums=2} appends
		// "&sp_sku1=%26sp_nums%3D2".
		StringBuffer skuStrBuffer = new StringBuffer("");
		for(Map.Entry<String, String> entry : skuAttrMap.entrySet()){
			skuStrBuffer.append("&")
						.append(entry.getKey())
						.append("=")
						.append(encodeStr(entry.getValue()));
		}
		skuList.append("&sp_sku")
			   .append(skuIndex)
			   .append("=")
			   .append(encodeStr(skuStrBuffer.toString()));
		// The index keeps rising until setOrder or countView clears the SKU list.
		skuIndex++;
	}
	
	/**
     * 商户订单(在进入订单到达订单页面完成后调用) 
     * 色值只限于二级
     * type 是 订单名字 单level是：sp_order1=订单id（二级）;
     * sp_orderstatus=产生订单状态（二级，可选填）;
     * sp_uid==用户id（二级，一般选填）;
     * sp_csid=销售渠道代码（二级）;
     * sp_wcode=商户代码（二级）;
     * sp_amount=总额（二级）; 
     * sp_totalnums=总数量（二级）;
     * sp_discount=优惠（二级）;
     * sp_freightpay=运费（二级）;
     * sp_onlinepay=线上支付方式（二级，可选填）;
     * sp_offlinepay=线下支付方式（二级，可选填）;
     * sp_processing=线下支付方式（二级，可选填）;
     * sp_delivery=收货信息（二级，可选填） ;
     * @param orderAttrMap: Map<String, String> 订单属性集合。key值务必使用如上指定的sp_orderstatus等参数名，注意角标令默认从1自增。
     * @return void 
     */
    public static void setOrder(Map<String, String> orderAttrMap) {
		
    	// Same layout as setSku. The pending SKU list is embedded as skulist, and the whole order
    	// is encoded again under sp_orderN.
    	StringBuffer orderStrBuffer = new StringBuffer("");
    	for (Map.Entry<String, String> entry : orderAttrMap.entrySet()) {
    		orderStrBuffer.append("&")
    		.append(entry.getKey())
    		.append("=")
    		.append(encodeStr(entry.getValue()));
    	}
    	// 订单中需要拼接上商品信息
    	orderStrBuffer.append("&skulist=").append(encodeStr(skuList.toString()));
    	orderList.append("&sp_order")
    	.append(orderIndex)
    	.append("=")
    	.append(encodeStr(orderStrBuffer.toString()));
    	// The SKU list is cleared afterwards, so the next order's SKUs are numbered from sp_sku1
    	// again.
    	orderIndex ++;
    	//订单添加之后，清空商品列表
    	clearSkuInfo();
	}
    
    
	/**
	 * 适用于由js代码嵌入html页面的方式，载入该对象,打开该window。 
	 * webView.getSettings().setJavaScriptEnabled(true);
     * SZ_AppTrack.initWebView(webView);
	 * @param webView
	 * @return void
	 */
	public static void initWebView(WebView webView){
		
		// Exposes the annotated methods to page scripts under the name "oa_AppTrack". Each one
		// prefixes "oawt=" plus webViewTopic and adds "&" unless pageOzprm already starts with it;
		// for example "home" and "a=1" give "oawt=home&a=1".
		webView.addJavascriptInterface(new Object(){
			@JavascriptInterface
			public void countView(String pageTopic, String pageTitle, String pageOzprm, String webViewTopic){
				SZ_AppTrack.countView(pageTopic, pageTitle, "oawt=" + webViewTopic + (pageOzprm.startsWith("&") ? "" : "&") + pageOzprm);
			}
			@JavascriptInterface
			public void countClick(String pageTopic, String pageTitle, String clkObjName, String pageOzprm, String webViewTopic){
				SZ_AppTrack.countClick(pageTopic, pageTitle, clkObjName, "oawt=" + webViewTopic + (pageOzprm.startsWith("&") ? "" : "&") + pageOzprm);
			}
			@JavascriptInterface
			public void setOzSysParamKV(String key, String value){
				SZ_AppTrack.setOzSysParamKV(key, value);
			}
		}, "oa_AppTrack");
	}
	
	
	/**
	 * 获取推荐商，适用于非ui线程调用，推荐商品结果得在全局范围内有效，如public静态变量等。
	 * @param recoResult：推荐商品
	 * @param handler：如果不为空，则在新线程中请求，完成后调用handler。
	 * 
	 * @return void
	 */
	public static void initRecoProducts(RecoResult recoResult, Handler handler){
		if(recoResult == null) log("e" , "Param recoResult can not be null");

		// With no handler, the request blocks the caller's thread. With a handler it runs on a new
		// thread, and an empty Message is sent when results are ready, or when the request fails.
		if(handler == null){
			getRecoProductsFromServer(handler,recoResult);
		}else{
			new Thread(){
			    @Override
			    public void run() {
			    	super.run();

			    	getRecoProductsFromServer(handler,recoResult);
			    }
			}.start();
		}
	}
	
	
	/**
	 * 设置会话的间隔秒数，应用退到后台超过这个时间后回到前台，重新算会话。缺省该时间为30000毫秒。
	 * @param sec
	 * @return void
	 */
	public static void setOpenIntervalSecond(long sec){
		// Seconds become milliseconds, so 45 gives 45000; onResume reads the value at its next
		// check.
		OPEN_INTERVAL_MSEC = sec * 1000;
	}
	
	
	/**
	 * 如果有背景检测需求，所有acitivity中务必初始化onResume和onPause，放置在相应onResume、onPause方法的末尾即可。
	 */
	public static void onResume(Activity activity){
		
		if(USE_BACKGROUND_COUNT){
			String activityName = activity.getClass().getName();
			Integer actNum = activeActivityMap.get(activityName);
			// A count above 10 means this activity was resumed more than ten times without a
			// pause.
			if(actNum != null && actNum > MAX_RESUME_TIMES)	// 频繁切后台并未在正确位置使用resume和pause，提示之
			{
				log("w", "You may not use onResume and onPause in pairs at " + activityName);
			}
			
			// Nothing is in front, yet some activity is still counted, so the counters disagree.
			// This is reported through countError and background counting is turned off.
			if(IN_FRONT == 0 && activeActivityMap.size() > 0)
			{
				Exception exception = new SZ_AppTrackException("You don't use onResume and onPause in pairs!");
				countError(Thread.currentThread(), exception);
				USE_BACKGROUND_COUNT = false;
			}
			else
			{
				// A new open is sent only when no activity is resumed, onPause recorded a
				// background time and more than the interval has passed. With the default
				// interval, a resume 31000 ms after the last pause sends an open and one after
				// 20000 ms does not. The first resume after launch has BACK_TIME 0, so it never
				// sends one here.
				if(IN_FRONT == 0 && activeActivityMap.size() == 0
						&& BACK_TIME > 0 && System.currentTimeMillis() - BACK_TIME > OPEN_INTERVAL_MSEC)
				{
					SEND_OPEN = true;	//尝试统计会话open
					countAppOpen(activity);
				}
				if(actNum == null){
					activeActivityMap.put(activityName, 1);
				}else{
					activeActivityMap.put(activityName, actNum + 1);
				}
				IN_FRONT ++;
				// Cleared so that later resumes cannot trigger another open until the app goes to
				// the background again.
				BACK_TIME = 0;	//恢复前台，清空关闭时间
				log("i", "onResume : " + activity.getClass().getName());
			}
		}else{
			activeActivityMap.clear();  	// 初始化activity map
			log("e", "You don't use onResume and onPause in pairs!");
		}
	}
	
	/**
	 * 如果有背景检测需求，在所有acitivity中添加该代码,放置在相应onPause方法的末尾即可
	 */
    public static void onPause(Activity activity){	
    	
    	if (USE_BACKGROUND_COUNT) {
	    	String activityName = activity.getClass().getName();
	    	Integer actNum = activeActivityMap.get(activityName);
	    	// A pause for a class with no recorded resume is reported as an error and disables
	    	// background counting.
	    	if(actNum != null && actNum > 0){
		    	if(actNum > 1){
		    		activeActivityMap.put(activityName, actNum - 1);
		    	}else{
		    		activeActivityMap.remove(activityName);
		    	}
		    	IN_FRONT --;
		    	// The background time is recorded only when the last resumed activity pauses.
		    	if(activeActivityMap.size() == 0 && IN_FRONT == 0){
		    		BACK_TIME = System.currentTimeMillis();	//进入后台，记录关闭时间
		    	}
		    	log("i", "onPause : " + activityName);
	    	}else{
	    		Exception exception = new SZ_AppTrackException("You don't use onResume and onPause in pairs at " + activityName);
				countError(Thread.currentThread(), exception);
				USE_BACKGROUND_COUNT = false;
	    	}
    	}
	   else{
	    	activeActivityMap.clear();  	// 初始化activity map
			log("e", "You don't use onResume and onPause in pairs!");
	   }
    }
	
	/**
	 * 启动统计，需要在activity中调用一次，所有activity，可一个，也可多个
	 * @param activity
	 * @return void
	 */
	public static void countAppOpen(Activity activity){
		try {
			// Keeps repeated calls from sending more than one open until onResume re-arms
			// SEND_OPEN.
			if(SEND_OPEN) {	//保证多处调用时仅统计一次
				if(activity == null) {
					log("e", "Please init SZ_AppTrack with the param \"Activity\"");
					// Caught by the catch below, so the call only logs and returns.
					throw new RuntimeException();
				}
				String monitorUrl;
				synchronized (SZ_AppTrack.class) {
					
					// Sets context, DEVICE_ID, the times and DEVICE_INFO, all of which are read
					// right below, so it must come first.
					initAppMonitor(activity);
					
					// The first fields are positional values joined by '&' rather than key=value
					// pairs: device id, now, last visit, open, activation, topic, device info,
					// system params, ozprm. The topic is "-" for an open.
					StringBuffer urlBuffer = new StringBuffer(_VIEW_URL_+"?");
					urlBuffer.append(DEVICE_ID);	
					urlBuffer.append("&"+NOW_TIME);
					urlBuffer.append("&"+getLastVisitTime(NOW_TIME));	//上次访问时间
					urlBuffer.append("&"+OPEN_TIME);
					urlBuffer.append("&"+ACTIVATE_TIME);
					urlBuffer.append("&"+getPageTopic("-"));
					urlBuffer.append("&"+DEVICE_INFO);
					urlBuffer.append("&"+getSysExtParams());	//系统扩展参数，一定至少要有ozaid、ozav、ozch
					urlBuffer.append("&"+getOzprm("", ""));
					
					monitorUrl = urlBuffer.toString();
					// Cleared only after the URL is built; later calls skip sending until onResume
					// sets the flag again.
					SEND_OPEN = false;
				}
				// Sent outside the lock, on its own thread.
				requestURL(monitorUrl);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * 页面浏览统计
	 * @param pageTopic : 页面主题/路径 
	 * @param pageTitle : 页面标题
	 * @param pageOzprm: 自定义参数。参数须是key=value的形式，如：ozprm=key1=val1&key2=val2&key3=val3,key使用英文，如_类型，内容。
	 * @return void
	 */
	public static void countView(String pageTopic, String pageTitle, String pageOzprm){
		try {
			// OPEN_TIME becomes non-zero only after countAppOpen has read or created the persisted
			// file; the throw is caught below, so the view is just dropped.
			if(OPEN_TIME == 0) {
				Log.e("SZ_AppTrack", "Please init SZ_AppTrack with the method \"countAppOpen\"");
				throw new RuntimeException();
			}

			String monitorUrl = "";
			synchronized (SZ_AppTrack.class) {
				
				NOW_TIME = System.currentTimeMillis() / 1000;	//每次页面转换时需要重设当前时间
				// Pending orders ride on this view. An empty pageOzprm becomes the order list
				// alone, which is "" or begins "&sp_order1=". The order and SKU lists are cleared
				// after the try block even when nothing was sent.
				pageOzprm = pageOzprm == null || pageOzprm.equals("") ? orderList.toString() :
					pageOzprm + "&" + orderList.toString();	//添加商品订单信息
				StringBuffer urlBuffer = new StringBuffer(_VIEW_URL_+"?");
				urlBuffer.append(DEVICE_ID);
				urlBuffer.append("&"+NOW_TIME);
				urlBuffer.append("&"+getLastVisitTime(NOW_TIME));	//上次访问时间
				urlBuffer.append("&"+OPEN_TIME);
				urlBuffer.append("&"+ACTIVATE_TIME);
				urlBuffer.append("&"+getPageTopic(pageTopic));
				urlBuffer.append("&"+DEVICE_INFO);
				urlBuffer.append("&"+getSysExtParams());	//系统扩展参数，一定至少要有ozaid、ozav、ozch
				urlBuffer.append("&"+getOzprm(pageOzprm, pageTitle));
				
				monitorUrl = urlBuffer.toString();
				// Stored so that countError can attach the last page seen.
				prePageTopic = pageTopic;			//页面切换时，记录当前页面主题
				CLICKNUM = 1; 						//页面切换时，重置点击事件的id。
			}
			
			requestURL(monitorUrl);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//每次页面统计完成后清空本页订单信息
		clearOrderInfo();
	}
	
	/**
	 * 点击事件统计
	 * @param pageTopic : 该点击事件所属的页面主题
	 * @param pageTitle : 该点击事件所属的页面标题
	 * @param clkObjName : 被点击的控件名称(name)
	 * @param pageOzprm : 自定义参数。参数须是key=value的形式，并用&分隔。
	 * @return void
	 */
	public static void countClick(String pageTopic, String pageTitle, String clkObjName, String pageOzprm){
		
		try {
			if(OPEN_TIME == 0) {
				Log.e("SZ_AppTrack", "Please init SZ_AppTrack with the method \"countAppOpen\"");
				throw new RuntimeException();
			}

			String monitorUrl = "";
			synchronized (SZ_AppTrack.class) {
				
				NOW_TIME = System.currentTimeMillis() / 1000;
				
				StringBuffer urlBuffer = new StringBuffer(_CLICK_URL_+"?");
				// After 50 clicks on one page no URL is built. The empty string then fails URL
				// parsing inside the worker thread, where the exception is caught and nothing is
				// sent.
				if(CLICKNUM <= MAX_CLICK_TIMES_PER_VIEW){
					// Post-increment, so the first click on a page is sent with id 1.
					urlBuffer.append(CLICKNUM++);
					urlBuffer.append("&"+DEVICE_ID);
					urlBuffer.append("&"+NOW_TIME);
					urlBuffer.append("&"+getLastVisitTime(NOW_TIME));	//上次访问时间
					urlBuffer.append("&"+OPEN_TIME);
					urlBuffer.append("&"+ACTIVATE_TIME);
					urlBuffer.append("&"+getPageTopic(pageTopic));
					urlBuffer.append("&"+getClkObjDesc(clkObjName));
					urlBuffer.append("&"+DEVICE_INFO);
					urlBuffer.append("&"+getSysExtParams());	//系统扩展参数，一定至少要有ozaid、ozav、ozch
					urlBuffer.append("&"+getOzprm(pageOzprm, pageTitle));
					
					monitorUrl = urlBuffer.toString();
					// Clicks also update the topic that countError reports.
					prePageTopic = pageTopic;			//页面切换时，记录当前页面主题
				}
			}
			requestURL(monitorUrl);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * APP从服务器请求信息时发生错误，需要记录，采用onError机制。
	 * @param thread : Thread.currentThread()
	 * @param exception : 出现的错误对象 
	 * @return void
	 */
	public static void countError(Thread thread, Throwable exception){
		
		try {
			if(OPEN_TIME == 0) {
				Log.e("SZ_AppTrack", "Please init SZ_AppTrack with the method \"countAppOpen\"");
				throw new RuntimeException();
			}
			String monitorUrl = "";
			synchronized (SZ_AppTrack.class) {
				
				NOW_TIME = System.currentTimeMillis() / 1000;
				
				StringBuffer urlBuffer = new StringBuffer(_ERROR_URL_+"?");
				urlBuffer.append(DEVICE_ID);
				urlBuffer.append("&"+NOW_TIME);
				urlBuffer.append("&"+getLastVisitTime(NOW_TIME));	//上次访问时间
				urlBuffer.append("&"+OPEN_TIME);
				urlBuffer.append("&"+ACTIVATE_TIME);
				// Errors carry the topic of the last view or click, not one supplied by the
				// caller.
				urlBuffer.append("&"+getPageTopic(prePageTopic));
				urlBuffer.append("&"+DEVICE_INFO);
				urlBuffer.append("&"+getSysExtParams());	//系统扩展参数，一定至少要有ozaid、ozav、ozch
				urlBuffer.append("&"+getErrorMessage(thread, exception));
				
				monitorUrl = urlBuffer.toString();
				CLICKNUM = 1; 	//每来一次错误，之前的统计点击id清空
			}
			requestURL(monitorUrl);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*********************************************************************************************
	 ***************************************方法分界线*********************************************
	 *********************************************************************************************/
	protected static void set_VIEW_URL_(String _VIEW_URL_) {
		// requestURL turns every '+' in the final URL into %20, so a plus in the endpoint is
		// escaped to %2B first to keep it.
		SZ_AppTrack._VIEW_URL_ = _VIEW_URL_.replaceAll("\\+", "%2B");
	}

	protected static void set_CLICK_URL_(String _CLICK_URL_) {
		SZ_AppTrack._CLICK_URL_ = _CLICK_URL_.replaceAll("\\+", "%2B");
	}

	protected static void set_ERROR_URL_(String _ERROR_URL_) {
		SZ_AppTrack._ERROR_URL_ = _ERROR_URL_.replaceAll("\\+", "%2B");
	}

	protected static void set_RECOMMEND_URL(String _RECOMMEND_URL_) {
		SZ_AppTrack._RECOMMEND_URL_ = _RECOMMEND_URL_.replaceAll("\\+", "%2B");
	}
	
	/**
	 * initTimeUserId must run first because it sets the context that initDeviceInfo uses for the
	 * network and telephony services.
	 */
	private static void initAppMonitor(Activity activity){
		
		initTimeUserId(activity);
		
		initDeviceInfo(activity);
	}
	
	private static void initTimeUserId(Activity activity){
		try {
			context = activity.getApplicationContext();
			if(context != null){
				// Holds milliseconds only while this method runs; it is converted to seconds at
				// the end.
				NOW_TIME = System.currentTimeMillis();
				// A private app file: line one is "deviceId&activateTime&openTime" and line two is
				// the version history.
				File activateFile = context.getFileStreamPath("monitor_SZ.txt");
				if(!activateFile.exists()){
					if (activateFile.createNewFile()) {
						// On first launch, activation and open are both the current second minus
						// one; for example 10500 ms gives 9.
						ACTIVATE_TIME = NOW_TIME / 1000 - 1;
						OPEN_TIME = NOW_TIME / 1000 - 1;
						// The id is "u", then the hex of the millisecond time times 1000, then "."
						// and a random number from 0 to 999.
						DEVICE_ID = "u" + Long.toHexString(NOW_TIME*1000) + "." + random.nextInt(1000);
						ozVerHistory = ozav + "|" + OPEN_TIME;
						BufferedWriter bw = new BufferedWriter(new FileWriter(activateFile));
						bw.write(DEVICE_ID + "&" + ACTIVATE_TIME + "&" + OPEN_TIME + "\n" + ozVerHistory);
						bw.flush();
						bw.close();
					}
				}else{
					BufferedReader br = new BufferedReader(new FileReader(activateFile));
					String deviceInfo = br.readLine();	// 读取第一行deviceId，无论什么情况，都需要赋值
					if(deviceInfo != null && !"".equals(deviceInfo)){
						String[] infoParts = deviceInfo.split("&");
						// The third field holds the previous launch's open time, because the file
						// is rewritten below with this launch's OPEN_TIME.
						DEVICE_ID = infoParts[0];
						ACTIVATE_TIME = Long.parseLong(infoParts[1]);
						if(infoParts.length >= 3){
							LAST_OPEN_TIME = Long.parseLong(infoParts[2]);
						}
						OPEN_TIME = NOW_TIME / 1000 - 1;
					}
					String versionInfo = br.readLine();		// 读取第二行version
					if(versionInfo != null && !"".equals(versionInfo)){
						String[] versions = versionInfo.split("&");
						// History entries are "version|time" joined by '&', and only the last
						// entry's version is compared with ozav. For example, "1.0|100" with ozav
						// "1.1" at open 200 becomes "1.0|100|200&1.1|200". setOzAppVer must run
						// before countAppOpen for a new version to be seen.
						String[] versionComponents = versions[versions.length-1].split("\\|");
						if(!ozav.equals(versionComponents[0])){
							versionInfo += ("|" + OPEN_TIME + "&" + ozav + "|" + OPEN_TIME);
						}
					}else{
						// With no history line, the history restarts with the current version
						// stamped at the activation time.
						versionInfo = ozav + "|" + ACTIVATE_TIME;
					}
					
					br.close();
					// Only the newest MAX_VERSION_NUM entries are sent, while the file keeps them
					// all. With 12 entries the first kept is index 2, and the loop from i=9 down
					// to 1 adds indices 3 to 11.
					if(versionInfo.split("&").length <= MAX_VERSION_NUM){
						ozVerHistory = versionInfo;
					}else{
						String[] versions = versionInfo.split("&");
						int length = versions.length;
						ozVerHistory = versions[length - MAX_VERSION_NUM];
						for(int i = MAX_VERSION_NUM - 1; i > 0; i--){
							ozVerHistory += "&" + versions[length - i];
						}
					}
					
					BufferedWriter bw = new BufferedWriter(new FileWriter(activateFile));
					bw.write(DEVICE_ID + "&" + ACTIVATE_TIME + "&" + OPEN_TIME + "\n" + versionInfo + "\n");
					bw.flush();
					bw.close();
				}
	
				// Seconds minus one, matching OPEN_TIME on this path.
				NOW_TIME = NOW_TIME / 1000 - 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//读取上次访问的时间，并记录本次访问时间
	private static long getLastVisitTime(long vitTime){
		
		// Returns the time stored by the previous report, or 0 when the file is new or empty, then
		// overwrites it with vitTime. So each report's last-visit value is the previous report's
		// NOW_TIME.
		long lastVisitTime = 0;
		try {
			if(context != null){
			
				// Callers already hold this lock; Java monitors are reentrant, so this does not
				// block.
				synchronized (SZ_AppTrack.class) {
					File sessionFile = context.getFileStreamPath("SESSION_INFO.txt");
					if(!sessionFile.exists()){
						sessionFile.createNewFile();
					}else{	//阅读最后一次会话日志
						BufferedReader br = new BufferedReader(new FileReader(sessionFile));
						String info = br.readLine();
						if(info != null)
							lastVisitTime = Long.parseLong(info);
						br.close();
					}
					
					//不管如何，重新写入当前时间
					if(sessionFile.exists()){
						BufferedWriter bw = new BufferedWriter(new FileWriter(sessionFile));
						bw.write(vitTime +"");
						bw.flush();
						bw.close();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lastVisitTime;
	}
	

	private static void initDeviceInfo(Activity activity){	//包括设备型号、系统版本号
		
		String ozmt = Build.BRAND + " " + Build.MODEL;
		String ozos = "Android " + Build.VERSION.RELEASE;
		// 获取手机屏幕尺寸
		DisplayMetrics dmMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dmMetrics);
		String ozscr = "";
		// The longer side comes first, so a 1080x1920 display gives "1920*1080" in either
		// orientation.
		if(dmMetrics.heightPixels > dmMetrics.widthPixels){
			ozscr = dmMetrics.heightPixels + "*" + dmMetrics.widthPixels;
		}else{
			ozscr = dmMetrics.widthPixels + "*" + dmMetrics.heightPixels;
		}
		// 获取当前网络状态
		String oznt = getNetType();
		// 获取运营商代码
		tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// getNetworkOperator returns the numeric MCC+MNC of the registered network.
		String ozno = tManager.getNetworkOperator();
		
		DEVICE_INFO = "&ozos=" + ozos + "&ozscr=" + ozscr + 
					  "&oznt=" + oznt + "&ozno=" + ozno + "&ozmt=" + ozmt;
		// Encoding the whole fragment turns its '&' and '=' into %26 and %3D, so it stays in one
		// positional slot.
		DEVICE_INFO = encodeStr(DEVICE_INFO);
		
	}
	
	/**
	 * 发送URL请求以完成统计
	 * @param urlStr
	 * @return void
	 */
	private static void requestURL(final String urlStr){
		new Thread(){
		    @Override
		    public void run() {
		        try
		        {
		        	// Any '+' that is left becomes %20; the endpoint setters have already escaped
		        	// literal pluses.
		        	String urlString= urlStr.replaceAll("\\+", "%20");
		            URL url = new URL(urlString);

		            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		            connection.setConnectTimeout(3000);	 // 设置超时参数
		            connection.setUseCaches(false);        //取消缓存
		            
		            ConnectivityManager mConnMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);	//判断网络状态
		            NetworkInfo networkInfo = mConnMgr.getActiveNetworkInfo();
		            // The connection only sends when getInputStream is called, so no request goes
		            // out without an active connected network.
		            if(networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED){

			            InputStream in = connection.getInputStream();
			            byte[] buf = new byte[1024];
		                // The reply content is ignored; reading it only completes the exchange.
		                in.read(buf);
			    
			            in.close();
	                    connection.disconnect();
			            log("i",urlStr);
		            }
		            
		        } catch(MalformedURLException e){
			        
		        }
		        catch(IOException e){
			        
		        }
		    }
		}.start();
		
		
	}
	
	
	/**
	 * 获取当前网络类型名称，无法获取时返回"-"
	 * @return String
	 */
	private static String getNetType(){

		// getTypeName gives names such as "WIFI" or "MOBILE"; "-" stands in when there is no
		// active network.
		String result = "";
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		
		if(networkInfo != null){
			result = networkInfo.getTypeName();
		}
		if(result == null || "".equals(result)){
			result = "-";
		}
		return result;
	}
	
	
	/**********************************************************/
	/*********************主要统计参数**************************/
	/**********************************************************/
	/*************sysExtParams：系统参数集合******************/
	// ozav、ozch、ozopensrc、ozaid、ozat、ozlot、ozverhis，以及自定义系统参数
	/**********************************************************/
	private static String getSysExtParams(){
		
		// Each attribute is already encoded except ozVerHistory, which is encoded here. The whole
		// block is encoded once more so it fills one positional slot.
		StringBuffer sysExtParams = new StringBuffer();
		
		sysExtParams.append("&ozav=" + ozav);
		sysExtParams.append("&ozch=" + ozch);
		sysExtParams.append("&ozopensrc=" + ozOpenSrc);
		sysExtParams.append("&ozaid=" + ozAId);
		sysExtParams.append("&ozat=" + OZAID_TIME);
		sysExtParams.append("&ozlot=" + LAST_OPEN_TIME);
		sysExtParams.append("&ozverhis=" + encodeStr(ozVerHistory));
		
		for (String key : sysParaMap.keySet()) {
			String value = sysParaMap.get(key);
			sysExtParams.append("&").append(key).append("=").append(value);
		}
		
		// With the default ozsyspara this adds "&-".
		sysExtParams.append("&" + ozsyspara);	//如果有用户指定的参数，则扩展
		return encodeStr(sysExtParams.toString());
	}
	
	/**
	 * 自定义参数ozprm
	 * @return
	 */
	private static String getOzprm(String pageOzprm, String pageTitle){
		// The title and map entries are appended raw and encoded only as part of the whole buffer.
		// For example, "a=1" with title "Home" gives "ozprm=%26a%3D1%26oatitle%3DHome".
		StringBuffer ozprmBuffer = new StringBuffer(pageOzprm == null ? "" : pageOzprm);
		
		pageTitle = pageTitle == null || "".equals(pageTitle) ? "-" : pageTitle;
		// Normalised so that the startsWith check below cannot see null.
		pageOzprm = pageOzprm == null || "".equals(pageOzprm) ? "" : pageOzprm;
		ozprmBuffer.append("&oatitle=" + pageTitle);
		
		for (String key : ozprmParaMap.keySet()) {
			String value = ozprmParaMap.get(key);
			ozprmBuffer.append("&").append(key).append("=").append(value);
		}
		// Cleared after every report, so setOzprmKV pairs apply to one report only.
		ozprmParaMap.clear();
		
		// A leading "&" is added only when pageOzprm is non-empty and lacks one; an empty value
		// already yields a buffer starting "&oatitle=".
		return pageOzprm.startsWith("&") || "".equals(pageOzprm) ? 
				"ozprm=" + encodeStr(ozprmBuffer.toString()) : "ozprm=" + encodeStr("&" + ozprmBuffer.toString());
	}
	
	
	/**
	 * pageTopic:页面主题
	 * @return
	 */
	private static String getPageTopic(String pageTopic){
		
		// A null or empty topic is sent as "-".
		pageTopic = pageTopic == null || "".equals(pageTopic) ? "-" : pageTopic; 
		return encodeStr(pageTopic);
	}
	
	/**
	 * clkNameOrDesc:被点击的控件名称，如"button_order"
	 * @param clkNameOrDesc
	 * @return
	 */
	private static String getClkObjDesc(String clkNameOrDesc){
		
		if(clkNameOrDesc == null || "".equals(clkNameOrDesc)){
			clkNameOrDesc = "-*app_tag*0*0*-*-";
		}else{
			// Names with fewer than six '*'-separated fields get the default tail, so "btn"
			// becomes "btn*app_tag*0*0*-*-".
			if(clkNameOrDesc.split("\\*").length < 6){
				clkNameOrDesc = clkNameOrDesc + "*app_tag*0*0*-*-";
			} 
		}
		return encodeStr(clkNameOrDesc);
	}
	/**
	 * 从url（objTag类型）中获取所需参数，同名参数取最后一个
	 * @param paraValues
	 * @param arg
	 * @return 
	 */
	private static String getParameter(String paraValues, String arg) {
        // Splits on '?' and then '&', and the last match wins, so "status=1&status=2" gives "2";
        // it returns null when the key is absent.
        String retStr = null;
        String prefix = arg + "=";
        String[] partValues = paraValues.split("\\?");
        for (int i = 0; i < partValues.length; i ++) {
	        String[] argValues = partValues[i].split("&");	        
	        for (int j = 0; j < argValues.length; j ++) {
		        if (argValues[j].startsWith(prefix)) {
		            retStr = argValues[j].substring(prefix.length());
		        }
	        }
        }
		return retStr;
	}
	/**
	 * 获取错误信息描述
	 * @param exception Throwable
	 * @return 
	 */
	private static String getErrorMessage(Thread thread, Throwable exception){
		
		StringBuffer errorMessage = new StringBuffer();
		StringBuffer errorStackStr = new StringBuffer();
		
		// Each frame becomes "\tat frame\r\n"; a null message is sent as "-".
		StackTraceElement[] stackTraceElements = exception.getStackTrace();
		for(int i = 0 ; i < stackTraceElements.length; i++){
			errorStackStr.append("\tat ").append(stackTraceElements[i].toString()).append("\r\n");
		}
		
		errorMessage.append("&ozerrmsg=").append(encodeStr(exception.getMessage() == null ? "-" : exception.getMessage()));
		errorMessage.append("&ozerrtype=").append(encodeStr(exception.getClass().getName()));
		errorMessage.append("&ozerrstack=").append(encodeStr(errorStackStr.toString()));
		
		// Each part is encoded, then the whole is encoded again for its positional slot.
		return encodeStr(errorMessage.toString());
	}
	
	/**
	 * 「清空商品信息」：清空商品列表并重置角标
	 */
	private static void clearSkuInfo(){
		// 清空商品信息
		skuList = new StringBuffer("");
		skuIndex = 1;
		return;
	}
	
	/**
	 * 「清空订单商品信息」：当发生页面切换时清空订单列表信息
	 */
	private static void clearOrderInfo(){
		// 清空商品信息
		clearSkuInfo();
		// 清空订单信息
		orderList = new StringBuffer("");
		orderIndex = 1;
		return;
	}
	
	/**
	 * 同步获取推荐商品
	 */
	private static void getRecoProductsFromServer(final Handler handler, final RecoResult recoResult) {
		try { 
			// Seconds, sent as ozvt.
			long nowTime = new Date().getTime() / 1000;
			String prodIds = "-";
			// Ids are joined with commas; "-" is used when the array is null or empty.
			if(recoResult.prodIds != null){
				for(int i=0; i< recoResult.prodIds.length; i++){
					if(i == 0){
						prodIds = recoResult.prodIds[i];
					}else{
						prodIds += "," + recoResult.prodIds[i];
					}
				}
			}
			URL url = new URL(_RECOMMEND_URL_ + "?ozvt=" + nowTime + "&ozrt=" + recoResult.recoType + "&ozpid=" + 
					prodIds + "&ozrpnum=" + recoResult.recoProdNum + "&ozuid=" + recoResult.ozuid + "&ozvid=" + DEVICE_ID);
			
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			// Only the first reply line is parsed. For example,
			// "status=1&res_s=1&res_v=10=11,12&20=21" yields product 10 with [11,12] and product
			// 20 with [21].
			String retStr = br.readLine();
			if(retStr != null){
				String serverStatus = getParameter(retStr, "status");
				String recoStatus = getParameter(retStr, "res_s");
				// A missing status makes parseInt throw; the catch below still notifies the
				// handler.
				recoResult.serverStatus = Integer.parseInt(serverStatus);
				recoResult.recoStatus = Integer.parseInt(recoStatus);
					
				if(recoResult.serverStatus == 1 && recoResult.recoStatus == 1){
					// Everything after "res_v=" is taken as product entries, which is why it must
					// be the last field.
					String recoValue = retStr.substring(retStr.indexOf("res_v=") + 6);
					String[] recoProducts = recoValue.split("&");
					for(int i = 0; i < recoProducts.length; i++){
						RecoProduct recoProduct = new RecoProduct();
						String[] prodAndReco = recoProducts[i].split("=");
						recoProduct.prodId = prodAndReco[0];
						
						String[] recoProdIds = prodAndReco[1].split(",");
						for(int j = 0; j < recoProdIds.length; j++){
							recoProduct.recoProdList.add(recoProdIds[j]);
						}
						recoResult.recoProdResultList.add(recoProduct);
					}
				}
				
				// A message is sent on this path only when a first line was read.
				if(handler != null){
					handler.sendMessage(new Message());
				}
			}
			
			br.close();
			connection.disconnect();
			
		} catch(Exception e) {
			 e.printStackTrace();
			 if(handler != null){
				 handler.sendMessage(new Message());
			 }
		}
		
	}
	
	
	private static String encodeStr(String str){
		
		try {
			// Spaces, which URLEncoder turns into '+', become %20, so "a b&c" gives "a%20b%26c";
			// on failure the input is returned unchanged.
			str = URLEncoder.encode(str, "utf8").replace("+", "%20"); // utf-8编码
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return str;
	}
	
	private static void log(String type, String msg){
		// Types other than "i", "w" and "e" print nothing.
		if(SHOWLOG){
			if(type.equals("i")){
				Log.i("SZ_AppTrack", msg);
			}
			else if(type.equals("w")){
				Log.w("SZ_AppTrack", msg);
			}
			else if(type.equals("e")){
				Log.e("SZ_AppTrack", msg);
			}
		}
	}
}
