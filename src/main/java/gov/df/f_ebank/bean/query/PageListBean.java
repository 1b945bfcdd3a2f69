/*
 * Return type of paged queries such as IEBankPayClear.loadPayClearBillData. Until set, totalrows
 * is 0 and dataList is null, so readers must handle an unset list.
 */
package gov.df.f_ebank.bean.query;

import java.util.List;

/**
 * 分页查询结果：总条数与当前页数据
 */
public class PageListBean {
	private int totalrows;
	private List dataList;

	public int getTotalrows() {
		return totalrows;
	}

	public void setTotalrows(int totalrows) {
		this.totalrows = totalrows;
	}

	public List getDataList() {
		return dataList;
	}

	public void setDataList(List dataList) {
		this.dataList = dataList;
	}
}
