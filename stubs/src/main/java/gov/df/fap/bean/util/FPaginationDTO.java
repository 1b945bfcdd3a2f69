/* Stand-in for the finance platform's paging settings: page size and page number (from 1). */
package gov.df.fap.bean.util;

public class FPaginationDTO {
	private int pagecount;
	private int currpage = 1;

	public int getPagecount() {
		return pagecount;
	}

	public void setPagecount(int pagecount) {
		this.pagecount = pagecount;
	}

	public int getCurrpage() {
		return currpage;
	}

	public void setCurrpage(int currpage) {
		this.currpage = currpage;
	}
}
