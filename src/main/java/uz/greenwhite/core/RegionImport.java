/*
 * Exposes one SOAP operation, importRegion, which accepts a batch of region records under a root
 * element and returns per-record outcomes split into success and error lists. As on the export
 * side, it takes the servlet request from the injected context. It passes that request, the
 * unmarshalled RegionRequest, both binding classes and the path /core/kx/region$import to
 * SOAPExchangeService, and casts the result of run() to Results. The target namespace is the same
 * as RegionExport's.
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
public class RegionImport {

    @Resource
    private WebServiceContext context;

    @WebMethod(operationName = "importRegion")
    @WebResult(name = "root")
    public Results importRegion(@WebParam(name = "root") RegionRequest request) {
        HttpServletRequest req = (HttpServletRequest) context.getMessageContext().get(MessageContext.SERVLET_REQUEST);
        return (Results) new SOAPExchangeService(req, request, RegionRequest.class, Results.class,
                "/core/kx/region$import").run();
    }

    /**
     * Region has no XmlRootElement, so it appears only as repeated region items inside
     * RegionRequest.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "region")
    public static class Region {

        /**
         * Setting required to true marks the element as mandatory in the generated schema, but
         * JAXB unmarshalling does not reject a missing one; the field is simply left null.
         */
        @XmlElement(name = "name", required = true)
        private String name;

        @XmlElement(name = "region_kind", required = true)
        private String regionKind;

        @XmlElement(name = "state", required = true)
        private String state;

        /**
         * Unlike the other region fields, parent_code is optional.
         */
        @XmlElement(name = "parent_code")
        private String parentCode;

        @XmlElement(name = "code", required = true)
        private String code;

        @XmlElement(name = "latlng", required = true)
        private String latlng;

    }

    @XmlRootElement(name = "root")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "region_request")
    public static class RegionRequest {

        /**
         * The list holds the submitted regions in document order, one per region element.
         */
        @XmlElement(name = "region", required = true)
        protected ArrayList<Region> region;

    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class RegionResult {

        @XmlElement(name = "code", required = true)
        protected String code;

        /**
         * Message is optional, so an outcome may carry only a code.
         */
        @XmlElement(name = "message")
        protected String message;

    }

    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Results {

        /**
         * An outcome's status is given by the list it sits in, successes or errors, not by any
         * field of RegionResult.
         */
        @XmlElement(name = "successes")
        public ArrayList<RegionResult> successes;

        @XmlElement(name = "errors")
        public ArrayList<RegionResult> errors;

    }
}
