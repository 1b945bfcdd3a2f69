/*
 * A Spring service registered for IPlanAgentenBillCreate that declares no members of its own.
 */
package gov.df.f_ebank.service.planagentenbillcreate;

import gov.df.f_ebank.api.planagentenbillcreate.IPlanAgentenBillCreate;

import org.springframework.stereotype.Service;

@Service
public class PlanAgentenBillCreateBO implements IPlanAgentenBillCreate {

}
