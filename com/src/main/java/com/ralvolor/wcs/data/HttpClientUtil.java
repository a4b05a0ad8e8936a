/*
 * Calls an MES service over HTTP by posting form-encoded fields and parsing the JSON reply.
 * callMesService turns an operation number and an argument array into a "form" JSON payload with a
 * service method name, wraps them as _SRVNAME, _SRVMETHOD and _DATA, adds a query to serviceURL,
 * logs the request and reply through lwmes, and hands the work to post. get and post each build a
 * new client per call, close it afterwards, and return an empty JSONObject when an IOException
 * occurs. serviceURL and lwmes are static state shared by every caller, and both must be set
 * before callMesService is used. The main methods are manual drivers for single operations.
 */
package com.ralvolor.wcs.data;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solrinix.log.LogWriter;
import com.solrinix.stock.Instruction;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
* <p>Title: HttpClient</p>
* <p>Description: 调用MES服务接口</p>
*/
public class HttpClientUtil {   
	/**
	 * A query string "?action=...&ajaxparam=<millis>" is appended to this value, so it should hold
	 * only the base address, without a '?' of its own.
	 */
	public static String serviceURL;
	/**
	 * 连接到MES的日志管理实例
	 */
   public static LogWriter lwmes = null;
	/**
	 * MES服务地址
	 * @return
	 */
	
	public static String getServiceURL() {
		return serviceURL;
	}

	public static void setServiceURL(String serviceURL) {
		HttpClientUtil.serviceURL = serviceURL;
	}

	/**
	 * The reply body is read fully as a string and parsed as one JSON object, and on IOException
	 * the stack trace is printed and the empty object is returned, so callers cannot tell a failed
	 * call from an empty reply.
	 */
	public static JSONObject get(String url) {
		JSONObject ret=new JSONObject();
	      
	    try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
	    	
	        HttpGet httpget = new HttpGet(url);
	        try (CloseableHttpResponse response = httpClient.execute(httpget)) {
	            String bodyAsString = EntityUtils.toString(response.getEntity());
	            
	            ret=JSONObject.parseObject(bodyAsString);
	         }
	       } catch (IOException e) {
	           e.printStackTrace();
	      }
	      return ret;
	}
	
	public static JSONObject post(String url,List<NameValuePair> params) {
		JSONObject ret=new JSONObject();
	      
	    try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
	    	
	    	HttpPost httppost = new HttpPost(url);

	        // The pairs are URL-encoded as UTF-8, so non-ASCII values, such as Chinese remarks,
	        // reach the server intact.
	        httppost.setEntity(new UrlEncodedFormEntity(params, Consts.UTF_8));

	        
	        try (CloseableHttpResponse response = httpClient.execute(httppost)) {
	            String bodyAsString = EntityUtils.toString(response.getEntity());
	            ret=JSONObject.parseObject(bodyAsString);
	         }
	       } catch (IOException e) {
	           e.printStackTrace();
	      }
	      return ret;
	}
	
	//物联网设备调用MES服务接口
	public static String callMesService(int opr,Object data){
		
		// Anything that is not an Object[] leaves values null, so opr 1, 3, 4 and 5 then throw on
		// values[0]. Opr 1 needs at least 5 elements, opr 3 needs 1, opr 4 needs 2 and opr 5 needs
		// 6.
		Object[] values= data!=null && data instanceof Object[]?(Object[])data:null;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
	    JSONObject param =new JSONObject();
	    JSONObject param1 =new JSONObject();
	    String servicename="";
	    String methodname="";
	    
		 servicename="service.ifs.wcs";//服务名
		 
		 
		 if(opr==1) {
			 //声明并设置请求方法	
			  methodname="deviceStatusChange";
			 //绑定提交参数
			 param.put("producer", values[0].toString());//设备
			 param.put("code", values[1].toString());//信号地址
			 param.put("value", values[2].toString());//信号值
			 param.put("changetime", values[3].toString());//变化时间
			 // remark is stored as the raw object rather than toString(), so it may be null and
			 // keeps its JSON type.
			 param.put("remark",values[4] );//备注
			  param1.put("form", param);
		}else if(opr==2) {
				  // With opr 2, and with any opr outside 1–5, param1 stays empty, so _DATA is sent
				  // as "{}".
				  methodname="";
				  param.put("op_acc", "01");//操作员
			 
		}else if(opr==3) {
			 //声明并设置请求方法	
			  methodname="instStatusChange";
			 //绑定提交参数
			 param.put("instresult", values[0].toString());//指令JSON数组字符串
			 param1.put("form", param);
		}else if(opr==4) {
			 //声明并设置请求方法	
			  methodname="allowTopOrDown";
			 //绑定提交参数
			 param.put("producer", values[0].toString());//设备
			 param.put("type", values[1].toString());//操作
			 param1.put("form", param);
		}else if(opr==5) {
			 //声明并设置请求方法	
			  methodname="agvStatusUP";
			 //绑定提交参数
			 param.put("name", values[0].toString());//AGV编号
			 param.put("state", values[1].toString());//状态
			 param.put("energyLevel", values[2].toString());//电量
			 param.put("positionAngle", values[3].toString());//角度
			 param.put("positionX", values[4].toString());//x
			 param.put("positionY", values[5].toString());//y
			 param1.put("form", param);
	    }
		 
   	 
	    params.add(new BasicNameValuePair("_SRVNAME", servicename));//服务名
		params.add(new BasicNameValuePair("_SRVMETHOD", methodname));//方法名
		// Example: opr 4 with {"XK148","1"} sends _SRVMETHOD=allowTopOrDown and
		// _DATA={"form":{"producer":"XK148","type":"1"}}.
		params.add(new BasicNameValuePair("_DATA", param1.toString()));//参数(json对象直接toString即为字符串)
	      //获取服务请求的网址
		  System.out.println(HttpClientUtil.getServiceURL());
	      // The current epoch milliseconds go into ajaxparam, so every request URL is different.
	      String url=HttpClientUtil.getServiceURL()+"?action=wdk.pub&method=call_service&ajaxparam="+new Date().getTime();
	      
	     
	      lwmes.log("请求:"+params,3);
		  //访问服务并读取返回值
	      JSONObject ret=HttpClientUtil.post(url, params);
	      
		  lwmes.log("反馈:"+ret,3);
		  System.out.println(ret);
		 
	      // The reply goes back as a string, and callers such as main1 parse it again to read
	      // result.codetype.
	      return ret.toString();
	}
	
	//物联网设备调用MES服务接口
	public static void main1(String[] args){
		Date nowTime = new Date(System.currentTimeMillis());
		SimpleDateFormat sdFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String retStrFormatNowDate = sdFormatter.format(nowTime);
		System.out.println(retStrFormatNowDate);
		// The five elements line up with opr 1's producer, code, value, changetime and remark. A
		// codetype of "1" under result counts as success, and otherwise desc is printed from
		// result or, if result is missing, from the top level.
		Object para = new Object[] {"XK148","DB1,X0.0","1",retStrFormatNowDate,"DDDD"};
		String result=callMesService(1, para);
		JSONObject jo = JSON.parseObject(result);
		JSONObject resultObj=jo.getJSONObject("result");
		String codetype=resultObj==null?null:resultObj.getString("codetype");
        if("1".equals(codetype)){
        	System.out.println("反馈成功");
        }else{
        	System.out.println((resultObj==null?jo:resultObj).getString("desc"));
        }
	}
	
	//物联网设备调用MES服务接口
	public static void main4(String[] args){
		// Only the first two elements are read for opr 4, so the third, 100, is ignored.
		Object para = new Object[] {"XK148","1",100};
		String result=callMesService(4, para);
		System.out.println(result);
		JSONObject jo = JSON.parseObject(result);

		JSONObject resultObj=jo.getJSONObject("result");
		// This driver expects both result and resultinst in the reply and does not check for null.
		String codetype=resultObj.getString("codetype");
		JSONArray ja=resultObj.getJSONArray("resultinst");
        if("1".equals(codetype)){
        	if(ja.size()>0){
        		System.out.println("mes在满料请求时反馈指令了");
        	}
        	System.out.println("反馈成功");
        }
	}
	
	//物联网设备调用MES服务接口
	public static void main3(String[] args){
		List<Instruction> list = new ArrayList<>();
		Instruction inst11=new Instruction(1000);
		inst11.setProducer("XK001");
		inst11.setJobNo(100);
		Instruction inst22=new Instruction(2000);
		inst22.setProducer("XK002");
		inst22.setJobNo(200);
		list.add(inst11);
		list.add(inst22);
		
		// fastjson serializes the Instruction list into a JSON array string, which is then passed
		// as the single element that opr 3 sends as instresult.
		JSONArray array = JSONArray.parseArray(JSON.toJSONString(list));
		System.out.println(JSON.toJSONString(array));
		
	    String astr=JSON.toJSONString(array);
		Object para = new Object[] {astr};
		String result=callMesService(3, para);
		System.out.println(result);
		JSONObject jo = JSON.parseObject(result);

		JSONObject resultObj=jo.getJSONObject("result");
		String codetype=resultObj.getString("codetype");
		JSONArray ja=resultObj.getJSONArray("resultinst");
        if("1".equals(codetype)){
        	if(ja.size()>0){
        		System.out.println("");
        	}
        	System.out.println("指令状态反馈成功");
        }
	}
	
	   /**
	    * Posts allowTopOrDown directly to the address in args[0] (by default the MES's fixed one),
	    * bypassing serviceURL and lwmes logging.
	    */
	   public static void main(String[] args) {
		   JSONObject param =new JSONObject();
		   JSONObject param1 =new JSONObject();
		   
	      param.put("producer", "FH630JT7");
		  param.put("type", "2");

		  param1.put("form", param);
		  
		  List<NameValuePair> params = new ArrayList<NameValuePair>();
		  params.add(new BasicNameValuePair("_SRVNAME", "service.ifs.wcs"));//服务名
		  params.add(new BasicNameValuePair("_SRVMETHOD", "allowTopOrDown"));//方法名
		  params.add(new BasicNameValuePair("_DATA", param1.toString()));//参数(json对象直接toString即为字符串)
		 
	      //获取服务请求的网址
		  String url=(args.length > 0 ? args[0] : "http://203.0.113.10:8080/fsm_nlapp/wdk")+"?action=wdk.pub&method=call_service&ajaxparam="+new Date().getTime();
	      //访问服务并读取返回值
	      JSONObject ret=HttpClientUtil.post(url, params);
		  System.out.println(ret);
		  JSON.toJSONString(ret);
	      }
	      
}
