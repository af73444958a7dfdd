/*
 * Exposes one SOAP operation, exportRegion, which takes filter criteria in a root element and
 * returns a list of region records. The method reads the servlet request from the injected
 * WebServiceContext. It then passes that request, the unmarshalled filter, both binding classes
 * and the path /core/kx/region$export to SOAPExchangeService, and casts what run() returns to
 * Results. The nested classes only define the XML shape and hold no behaviour.
 */
package uz.greenwhite.core;

import java.util.ArrayList;

import javax.annotation.Resource;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import uz.greenwhite.biruni.service.SOAPExchangeService;

@WebService(targetNamespace = "http://core.vendor.example/region/")
@SOAPBinding(style = SOAPBinding.Style.RPC)
public class RegionExport {

    /**
     * The JAX-WS runtime fills this in, and its message context is read during each call to get
     * that call's servlet request.
     */
    @Resource
    private WebServiceContext context;

    @WebMethod(operationName = "exportRegion")
    @WebResult(name = "root")
    public Results exportRegion(@WebParam(name = "root") FilterRequest request) {
        HttpServletRequest req = (HttpServletRequest) context.getMessageContext().get(MessageContext.SERVLET_REQUEST);
        // The cast succeeds only if run() returns a Results instance, the response class it is
        // given here.
        return (Results) new SOAPExchangeService(req, request, FilterRequest.class, Results.class,
                "/core/kx/region$export").run();
    }

    /**
     * FilterRequest is bound to the root element name "root", RegionResult to "region", the name
     * it has inside Results.
     */
    @XmlRootElement(name = "root")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "filter_request")
    public static class FilterRequest {

        /**
         * Every filter field is a plain string, so JAXB applies no date format check, and an
         * absent element leaves its field null.
         */
        @XmlElement(name = "code")
        private String code;

        @XmlElement(name = "begin_created_on")
        private String beginCreatedOn;

        @XmlElement(name = "end_created_on")
        private String endCreatedOn;

        @XmlElement(name = "begin_modified_on")
        private String beginModifiedOn;

        @XmlElement(name = "end_modified_on")
        private String endModifiedOn;
    }

    @XmlRootElement(name = "region")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "region_result")
    public static class RegionResult {

        @XmlElement(name = "name")
        private String name;

        @XmlElement(name = "region_kind")
        private String regionKind;

        @XmlElement(name = "state")
        private String state;

        @XmlElement(name = "parent_code")
        private String parentCode;

        @XmlElement(name = "code")
        private String code;

        /**
         * The coordinates travel as one unparsed string.
         */
        @XmlElement(name = "latlng")
        private String latlng;

    }

    /**
     * With no name given, JAXB derives the root element name from the class name.
     */
    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Results {

        /**
         * Each list entry becomes a repeated region element, and a null list writes no region
         * elements at all.
         */
        @XmlElement(name = "region")
        public ArrayList<RegionResult> regionResults;

    }
}
