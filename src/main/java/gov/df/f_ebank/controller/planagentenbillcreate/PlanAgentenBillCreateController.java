/*
 * Declares a Spring MVC controller under /df/f_ebank/planagentenbillcreate that gets an injected
 * IPlanAgentenBillCreate service but maps no request handlers of its own.
 */
package gov.df.f_ebank.controller.planagentenbillcreate;

import gov.df.f_ebank.api.planagentenbillcreate.IPlanAgentenBillCreate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(value = "/df/f_ebank/planagentenbillcreate")
public class PlanAgentenBillCreateController{

    @Autowired
    private IPlanAgentenBillCreate setService;
}
