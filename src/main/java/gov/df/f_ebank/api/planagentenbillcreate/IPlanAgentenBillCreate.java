/*
 * Declares no methods, so it gives callers nothing to invoke.
 */
package gov.df.f_ebank.api.planagentenbillcreate;

public interface IPlanAgentenBillCreate {

}
