/*
 * Builds the service from the WSDL on the classpath and checks the endpoint address its port proxy
 * reports.
 */
package csb.ci_servlet_pub.ws2restful;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.xml.ws.BindingProvider;

import org.junit.jupiter.api.Test;

class CiServletPubTest {

    @Test
    void getsThePortOfTheShippedWsdl() {
        Ws2RestfulPortType port = new CiServletPub(CiServletPub.class.getResource("/ws2restful.wsdl")).getWs2RestfulPort();
        // JAX-WS fills this default from the WSDL's soap:address, so editing that file changes it.
        assertEquals("http://127.0.0.1:8087/ci-servlet-pub/ws2restful",
                ((BindingProvider) port).getRequestContext().get(BindingProvider.ENDPOINT_ADDRESS_PROPERTY));
    }
}
