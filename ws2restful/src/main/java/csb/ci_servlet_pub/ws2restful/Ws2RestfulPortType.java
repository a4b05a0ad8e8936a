package csb.ci_servlet_pub.ws2restful;

import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

/**
 * The ws2restfulPortType port of the ci-servlet-pub service. The JAX-WS runtime builds no port
 * without at least one operation, so it has the one that ws2restful.wsdl names.
 */
@WebService(name = "ws2restfulPortType", targetNamespace = "http://ws2restful.ci-servlet-pub.csb/")
@SOAPBinding(style = SOAPBinding.Style.RPC)
public interface Ws2RestfulPortType {

    String invoke(String arg0);
}
