/*
 * Builds a JAX-WS client service that finds the ws2restful port through a WSDL and returns typed
 * proxies for it. A static block builds the default WSDL URL once, and the constructors that take
 * no URL use it with the SERVICE name. The other constructors take the caller's URL, plus an
 * optional service name or features. Callers create the service, then call getWs2RestfulPort to
 * get a Ws2RestfulPortType proxy.
 */
package csb.ci_servlet_pub.ws2restful;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "ci-servlet-pub", targetNamespace = "http://ws2restful.ci-servlet-pub.csb/", wsdlLocation = "file:/D:/AliDrive/ideaProjects/csb-sdk2/ws-client/src/test/resources/ws2restful.wsdl")
public class CiServletPub
    extends Service
{

    public final static URL WSDL_LOCATION;
    public final static QName SERVICE = new QName("http://ws2restful.ci-servlet-pub.csb/", "ci-servlet-pub");
    /**
     * Both port getters look up the port by this qualified name, so it must match a port declared
     * in the WSDL.
     */
    public final static QName Ws2RestfulPort = new QName("http://ws2restful.ci-servlet-pub.csb/", "ws2restfulPort");

    static {
        URL url = null;
        try {
            url = new URL("file:/D:/AliDrive/ideaProjects/csb-sdk2/ws-client/src/test/resources/ws2restful.wsdl");
        } catch (MalformedURLException e) {
            Logger.getLogger(CiServletPub.class.getName())
                .log(Level.INFO, "Can not initialize the default wsdl from {0}", "file:/D:/AliDrive/ideaProjects/csb-sdk2/ws-client/src/test/resources/ws2restful.wsdl");
        }
        // A malformed literal is only logged, so WSDL_LOCATION then stays null and the no-URL
        // constructors pass null on to Service.
        WSDL_LOCATION = url;
    }

    public CiServletPub(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    /**
     * The port getters still use the fixed Ws2RestfulPort name, whatever service name is given
     * here.
     */
    public CiServletPub(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public CiServletPub() {
        super(WSDL_LOCATION, SERVICE);
    }

    public CiServletPub(WebServiceFeature... features) {
        super(WSDL_LOCATION, SERVICE, features);
    }

    public CiServletPub(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, SERVICE, features);
    }

    public CiServletPub(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * @return
     *     returns Ws2RestfulPortType
     */
    @WebEndpoint(name = "ws2restfulPort")
    public Ws2RestfulPortType getWs2RestfulPort() {
        return super.getPort(Ws2RestfulPort, Ws2RestfulPortType.class);
    }

    /**
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns Ws2RestfulPortType
     */
    @WebEndpoint(name = "ws2restfulPort")
    public Ws2RestfulPortType getWs2RestfulPort(WebServiceFeature... features) {
        return super.getPort(Ws2RestfulPort, Ws2RestfulPortType.class, features);
    }

}
