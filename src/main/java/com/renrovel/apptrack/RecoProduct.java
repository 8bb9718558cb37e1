/*
 * One product id with the ids recommended for it, as a recommendation reply fills them.
 */
package com.renrovel.apptrack;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个商品的推荐结果
 */
public class RecoProduct {

	public String prodId = "";		//商品id
	public List<String> recoProdList = new ArrayList<String>();	//推荐的商品id
}
