package example;

import csb.ci_servlet_pub.ws2restful.CiServletPub;
import csb.ci_servlet_pub.ws2restful.Ws2RestfulPortType;

import javax.xml.ws.BindingProvider;

/**
 * Builds CiServletPub from the WSDL shipped in the module's resources and gets its port.
 */
public class CiServletPubExample {

    public static void main(String[] args) {
        CiServletPub service = new CiServletPub(CiServletPub.class.getResource("/ws2restful.wsdl"));
        Ws2RestfulPortType port = service.getWs2RestfulPort();
        System.out.println("service " + service.getServiceName() + ", port " + service.getPorts().next()
                + " at " + ((BindingProvider) port).getRequestContext().get(BindingProvider.ENDPOINT_ADDRESS_PROPERTY));
    }
}
