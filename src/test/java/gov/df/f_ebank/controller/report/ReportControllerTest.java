/*
 * Drives the report configuration, menu-link, display and common report endpoints through one
 * shared MockMvc built over all four controllers. Most tests first create a report with report(),
 * then add page moulds, bills or menu links and check both replies and table rows. previewFile
 * writes an HTML file whose path comes back in the reply, and read() loads it. download writes an
 * .xls workbook straight to the response, and the test opens it with POI.
 */
package gov.df.f_ebank.controller.report;

import static org.junit.Assert.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;

import gov.df.f_ebank.TestWebContext;
import gov.df.f_ebank.controller.report.reportConfig.EBankReportConfigController;
import gov.df.f_ebank.controller.report.reportDisplay.EBankReportDisplayController;
import gov.df.f_ebank.controller.report.reportMenuRelation.EBankReportMenuRelationController;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import com.fasterxml.jackson.databind.ObjectMapper;

public class ReportControllerTest {
	static MockMvc mvc;
	static JdbcTemplate jdbc;
	static WebApplicationContext ctx;
	/**
	 * C, R and M are the URL prefixes for the configuration, common report and menu-relation
	 * endpoints.
	 */
	static final String C = "/df/f_ebank/reportConfig/", R = "/df/f_ebank/common/report/", M = "/df/f_ebank/reportMenuRelation/";
	/**
	 * Three rows with a null amount in the last, so two rows per page gives two pages with a short
	 * second page.
	 */
	static final String ROWS = "[{\"bill_no\":\"A1\",\"amount\":10},{\"bill_no\":\"A2\",\"amount\":20},{\"bill_no\":\"A3\",\"amount\":null}]";

	@BeforeClass
	public static void setUp() {
		ctx = TestWebContext.build(EBankCommonReportController.class, EBankReportConfigController.class,
				EBankReportDisplayController.class, EBankReportMenuRelationController.class);
		mvc = MockMvcBuilders.webAppContextSetup(ctx).build();
		jdbc = ctx.getBean(JdbcTemplate.class);
	}

	static Map call(MockHttpServletRequestBuilder req) throws Exception {
		// Raw bytes are handed to Jackson, which detects the JSON encoding itself.
		return new ObjectMapper().readValue(mvc.perform(req).andReturn().getResponse().getContentAsByteArray(), Map.class);
	}

	/**
	 * Creates a report under finance 110000 over ebank_bill and returns the generated report_id;
	 * it fails the test if the code is already taken.
	 */
	static String report(String code) throws Exception {
		Map r = call(post(C + "saveOrUpdateReportInfo.do").param("reportCode", code).param("reportName", "报表" + code)
				.param("dataSource", "ebank_bill").param("financeCode", "110000"));
		assertEquals("success", r.get("result"));
		return (String) r.get("report_id");
	}

	static Map mould(String job, String id, String page, String name, String value) throws Exception {
		// One helper for all mould endpoints: job picks the endpoint, and name/value is the single
		// extra parameter it needs.
		return call(post(C + job + ".do").param("reportId", id).param("pageNo", page).param(name, value));
	}

	static void bill(String no, int year) {
		jdbc.update("insert into ebank_bill (id, bill_no, finance_code, set_year) values (?, ?, '110000', ?)", no, no, year);
	}

	static Object count(String id) throws Exception {
		return call(post(C + "queryMouldCountByReportId.do").param("reportId", id)).get("count");
	}

	@Test
	public void reportAndMoulds() throws Exception {
		String id = report("R01");
		// A second report with the same code under the same finance code is rejected with a
		// message naming the code.
		assertEquals("报表编码[R01]已存在！", call(post(C + "saveOrUpdateReportInfo.do").param("reportCode", "R01")
				.param("financeCode", "110000")).get("result"));
		mould("saveMouldInfo", id, "1", "mouldNum", "M1");
		mould("saveMouldInfo", id, "2", "mouldNum", "M2");
		assertEquals("success", mould("saveMould", id, "1", "mould", "<grid/>").get("result"));
		// A non-numeric page number must not succeed, and the count below confirms nothing was
		// added.
		assertNotEquals("success", mould("saveMouldInfo", id, "x", "mouldNum", "M3").get("result"));
		assertEquals(2, count(id));
		assertEquals("<grid/>", mould("queryMouldInfo", id, "1", "x", "").get("mould"));
		// Saving the mould body for page 1 must keep the mould_num set earlier by saveMouldInfo.
		assertEquals("M1", jdbc.queryForObject("select mould_num from ebank_report_mould where report_id = ? and page_no = 1", String.class, id));
		assertEquals("success", mould("deleteReportMouldByPageNo", id, "2", "x", "").get("result"));
		assertEquals(1, count(id));
	}

	@Test
	public void exportImportDelete() throws Exception {
		String id = report("R02");
		mould("saveMouldInfo", id, "1", "mouldNum", "M1");
		mould("saveMould", id, "1", "mould", "{\"cells\":[1]}");
		String text = (String) call(post(C + "expReportInfo.do").param("reportId", id)).get("data");
		MockMultipartFile grd = new MockMultipartFile("imgFile", "r.grd", null, text.getBytes(StandardCharsets.UTF_8));
		// The exported text is uploaded as file part imgFile and imported under finance 120000.
		Map r = call(multipart(C + "impReportInfo.do").file(grd).param("finance_code", "120000"));
		// Re-exporting the imported report gives exactly the original text, so export and import
		// round-trip.
		assertEquals(text, call(post(C + "expReportInfo.do").param("reportId", (String) r.get("report_id"))).get("data"));
		// A second import into 120000 clashes with the R02 created by the first import.
		assertEquals("报表编码[R02]已存在！", call(multipart(C + "impReportInfo.do").file(grd).param("finance_code", "120000")).get("error"));
		jdbc.update("insert into ebank_report_menu values (?, 'M0101')", id);
		assertEquals("success", call(post(C + "deleteReportInfo.do").param("report_id", id)).get("result"));
		// Summing three counts checks in one query that deleting the report also removed its
		// moulds and menu links.
		assertEquals(0, (int) jdbc.queryForObject("select (select count(*) from ebank_report where report_id = ?) + (select count(*) from"
				+ " ebank_report_mould where report_id = ?) + (select count(*) from ebank_report_menu where report_id = ?)", Integer.class, id, id, id));
	}

	@Test
	public void menuLinks() throws Exception {
		String id = report("R03");
		assertEquals("success", call(post(M + "updateReportMenu.do").param("report_id", id).param("menu_id", "M0102")).get("result"));
		// Linking the same report and menu a second time must not add a second link; the view
		// below still lists one report.
		call(post(M + "updateReportMenu.do").param("report_id", id).param("menu_id", "M0102"));
		List<Map> menus = (List<Map>) call(get(M + "getReMenu.do").param("report_id", id)).get("dataDetail");
		assertEquals(1, menus.get(1).get("is_checked"));
		List<Map> reports = (List<Map>) call(get(M + "getMenuReportView.do").param("menu_id", "M0102")).get("dataDetail");
		assertEquals(1, reports.size());
		List<Map> tree = (List<Map>) call(get(M + "findAllReport.do").param("finance_code", "110000")).get("eleList");
		// A report node in the tree carries parent_id as the string "null", not JSON null.
		assertTrue(tree.stream().anyMatch(m -> id.equals(m.get("report_id")) && "null".equals(m.get("parent_id"))));
		assertEquals("success", call(post(M + "delReportMenu.do").param("report_id", id).param("menu_id", "M0102")).get("result"));
		assertTrue(((List) call(get(M + "getMenuReportView.do").param("menu_id", "M0102")).get("dataDetail")).isEmpty());
	}

	@Test
	public void displayAndData() throws Exception {
		String id = report("R04");
		mould("saveMould", id, "1", "mould", "<m/>");
		bill("D1", 2026);
		bill("D2", 2026);
		bill("D3", 2025);
		// The condition is a JSON array of field filters; the empty remark must not filter out D1,
		// and exactly that one bill comes back with the mould.
		Map r = call(post("/df/f_ebank/reportDisplay/reportQuery.do").param("pageNo", "1")
				.param("condition", "[{\"report_code\":\"R04\",\"finance_code\":\"110000\",\"bill_no\":\"D1\",\"remark\":\"\"}]"));
		assertEquals("<m/>", r.get("mould"));
		assertEquals(1, ((List) r.get("data")).size());
		// data holds one list per selectedData entry; the second list finds D3 although it is from
		// 2025, as no set_year is sent.
		r = call(post("/df/f_ebank/reportDisplay/multiReportQuery.do").param("report_seq", "R04").param("finance_code", "110000")
				.param("selectedData", "[{\"bill_no\":\"D1\",\"page_only\":\"x\"},{\"bill_no\":\"D3\"}]"));
		assertEquals("<m/>", r.get("mould"));
		assertEquals("D3", ((List<List<Map>>) r.get("data")).get(1).get(0).get("bill_no"));
		// The condition is appended as raw SQL and so starts with " and"; with set_year 2026, D3
		// drops out, leaving 2 rows, and bill_no desc puts D2 first.
		r = call(get(R + "getData.do").param("reportType", "R04").param("finance_code", "110000")
				.param("set_year", "2026").param("pageInfo", "1,0").param("order", "bill_no desc").param("condition", " and bill_no like 'D%'"));
		assertEquals(2, r.get("recordsTotal"));
		assertEquals("D2", ((List<Map>) r.get("data")).get(0).get("bill_no"));
		r = call(get(R + "getData.do").param("reportType", "NONE").param("pageInfo", "10,0"));
		assertEquals(false, r.get("flag"));
		assertEquals("报表[NONE]不存在！", r.get("result"));
	}

	static String read(Map r) throws Exception {
		// srcPath points to the generated HTML file on disk.
		return new String(Files.readAllBytes(Paths.get((String) ((Map) r.get("data")).get("srcPath"))), StandardCharsets.UTF_8);
	}

	@Test
	public void previewAndClose() throws Exception {
		Map r = call(get(R + "previewFile.do").param("fileName", "pay").param("datas", ROWS).param("pagesize", "2"));
		// Three rows at two per page give two pages; each page repeats the header row, so there
		// are 2 + 1 header and data rows plus 1 + 1, 5 tr tags in all.
		assertEquals(2, read(r).split("class=\"page\"").length - 1);
		assertEquals(5, read(r).split("<tr>").length - 1);
		r = call(get(R + "previewFile.do").param("fileName", "v").param("datas", ROWS).param("isVoucher", "1"));
		// isVoucher "1" puts each row on its own page, so three rows make three pages.
		assertEquals(3, read(r).split("class=\"page\"").length - 1);
		String name = (String) ((Map) r.get("data")).get("htmlString");
		assertEquals("0", call(post(R + "closePreview.do").param("fileName", name)).get("errorCode"));
		// Closing the same preview twice fails the second time because the first close already
		// removed it.
		assertEquals("-1", call(post(R + "closePreview.do").param("fileName", name)).get("errorCode"));
	}

	@Test
	public void download() throws Exception {
		// no converter writes the controller's map as application/octet-stream after the file
		MockMvc mvc = MockMvcBuilders.webAppContextSetup(ctx).addFilter((req, res, chain) -> {
			try {
				chain.doFilter(req, res);
			} catch (Exception e) {
				// The check runs only if an exception reaches the filter; the workbook bytes are
				// already in the response by then.
				assertTrue(e.getCause() instanceof HttpMessageNotWritableException);
			}
		}).build();
		byte[] xls = mvc.perform(post(R + "download.do").param("fileName", "pay").param("datas", ROWS).param("pagesize", "2"))
				.andReturn().getResponse().getContentAsByteArray();
		try (HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(xls))) {
			// Two sheets mirror the two pages from pagesize 2.
			assertEquals(2, book.getNumberOfSheets());
			assertEquals("amount", book.getSheetAt(0).getRow(0).getCell(1).getStringCellValue());
			// Row 0 is the header, so row 2 is the second data row, A2 with amount 20.
			assertEquals(20, book.getSheetAt(0).getRow(2).getCell(1).getNumericCellValue(), 0);
			assertEquals("A3", book.getSheetAt(1).getRow(1).getCell(0).getStringCellValue());
		}
	}
}
