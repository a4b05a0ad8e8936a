package example;

import com.alibaba.aosp.sdk.CsbHttpSDK;
import com.alibaba.aosp.sdk.HttpParameterBuilder;
import com.alibaba.csb.sdk.HttpCallerException;

/**
 * Calls the CSB gateway stand-in (stubs: CsbGatewayStandIn, secret "secret") through CsbHttpSDK.
 * Argument: the gateway URL, default http://127.0.0.1:8086/csb
 */
public class CsbHttpExample {

	public static void main(String[] args) throws HttpCallerException {
		String url = args.length > 0 ? args[0] : "http://127.0.0.1:8086/csb";
		CsbHttpSDK sdk = new CsbHttpSDK("ak", "secret");
		System.out.println("unsigned GET:  " + sdk.httpGet(url + "?q=1&r=2"));
		System.out.println("signed GET:    " + sdk.httpGet(url + "?q=1",
				new HttpParameterBuilder().apiName("hello").parameter("name", "a b").builder()));
		// blank instance keys: the keys come from the parameters
		System.out.println("signed POST:   " + new CsbHttpSDK().httpPost(url,
				new HttpParameterBuilder().apiName("hello").parameter("name", "a b").accessKey("ak").secretKey("secret").builder()));
		System.out.println("wrong secret:  " + new CsbHttpSDK("ak", "wrong").httpGet(url,
				new HttpParameterBuilder().apiName("hello").builder()));
		try {
			new CsbHttpSDK().httpPost(url, new HttpParameterBuilder().apiName("hello").accessKey("ak").builder());
		} catch (HttpCallerException e) {
			System.out.println("no secret key: " + e.getMessage());
		}
	}
}
