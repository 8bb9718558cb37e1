/*
 * Carries one recommendation request and its answer; the caller sets the request fields before
 * AppTrack_2086.initRecoProducts, which fills the status fields and the list.
 */
package com.renrovel.apptrack;

import java.util.ArrayList;
import java.util.List;

/**
 * 推荐请求及其结果：prodIds、recoType、recoProdNum、ozuid随请求发送，
 * serverStatus、recoStatus、recoProdResultList由服务器的返回填充。
 */
public class RecoResult {

	public String[] prodIds = null;		//要推荐的商品id
	public String recoType = "";		//推荐类型
	public int recoProdNum = 0;			//每个商品的推荐数量
	public String ozuid = "-";			//用户id
	public int serverStatus = 0;		//服务器状态，1为正常
	public int recoStatus = 0;			//推荐状态，1为有推荐结果
	public List<RecoProduct> recoProdResultList = new ArrayList<RecoProduct>();	//推荐结果
}
