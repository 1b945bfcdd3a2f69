/*
 * Maintains report definitions in ebank_report and their per-page templates in ebank_report_mould,
 * and exports or imports a report with its templates as JSON. A report code must be unique within
 * a finance code, and this is checked before each insert or update. Import parses the JSON and
 * saves the report through saveOrUpdateReportInfo under the importing finance code. It then
 * inserts each template under the returned id, all in one transaction.
 */
package gov.df.f_ebank.service.report.reportConfig;

import gov.df.f_ebank.api.report.reportConfig.IEBankReportConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 报表配置：报表信息与各页模板
 */
@Service
public class EBankReportConfigBO implements IEBankReportConfig {
	@Autowired
	private JdbcTemplate jdbcTemplate;

	/**
	 * One Jackson mapper serves both export and import.
	 */
	private final ObjectMapper mapper = new ObjectMapper();

	public Map<String, Object> saveOrUpdateReportInfo(Map<String, Object> params) {
		Map<String, Object> map = new HashMap<>();
		String reportId = (String) params.get("reportId");
		String reportCode = (String) params.get("reportCode");
		// defaultString turns a null reportId into an empty string, so the comparison never
		// becomes <> null. That would match no row and skip the duplicate check.
		if (jdbcTemplate.queryForObject("select count(*) from ebank_report where report_code = ? and finance_code = ? and report_id <> ?",
				Integer.class, reportCode, params.get("financeCode"), StringUtils.defaultString(reportId)) > 0) {
			// The duplicate case returns only the message in result, with no report_id.
			map.put("result", "报表编码[" + reportCode + "]已存在！");
			return map;
		}
		if (StringUtils.isEmpty(reportId)) {
			// A new report gets a random UUID as its id.
			reportId = UUID.randomUUID().toString();
			jdbcTemplate.update("insert into ebank_report (report_code, report_name, data_source, finance_code, report_id) values (?, ?, ?, ?, ?)",
					reportCode, params.get("reportName"), params.get("dataSource"), params.get("financeCode"), reportId);
		} else {
			jdbcTemplate.update("update ebank_report set report_code = ?, report_name = ?, data_source = ?, finance_code = ? where report_id = ?",
					reportCode, params.get("reportName"), params.get("dataSource"), params.get("financeCode"), reportId);
		}
		map.put("result", "success");
		map.put("report_id", reportId);
		return map;
	}

	@Transactional
	public void deleteReportInfo(String reportId) {
		// Templates and menu entries are removed before the report row, and all three deletes run
		// in one transaction.
		jdbcTemplate.update("delete from ebank_report_mould where report_id = ?", reportId);
		jdbcTemplate.update("delete from ebank_report_menu where report_id = ?", reportId);
		jdbcTemplate.update("delete from ebank_report where report_id = ?", reportId);
	}

	public void saveMouldInfo(Map<String, Object> params) {
		// Upserts by (report_id, page_no) and sets only mould_num, so an existing page keeps its
		// template text.
		jdbcTemplate.update("merge into ebank_report_mould (report_id, page_no, mould_num) key (report_id, page_no) values (?, ?, ?)",
				params.get("reportId"), params.get("pageNo"), params.get("mouldNum"));
	}

	public List queryMouldByReportId(String reportId) {
		return jdbcTemplate.queryForList("select page_no, mould_num from ebank_report_mould where report_id = ? order by page_no", reportId);
	}

	public String queryMouldInfo(String reportId, String pageNo) {
		List<String> list = jdbcTemplate.queryForList("select mould from ebank_report_mould where report_id = ? and page_no = ?",
				String.class, reportId, pageNo);
		// Returns null when the page has no row.
		return list.isEmpty() ? null : list.get(0);
	}

	public void saveMould(Map<String, Object> params) {
		// Uses the same key as saveMouldInfo but sets the template text, leaving the stored
		// mould_num as it was.
		jdbcTemplate.update("merge into ebank_report_mould (report_id, page_no, mould) key (report_id, page_no) values (?, ?, ?)",
				params.get("reportId"), params.get("pageNo"), params.get("mould"));
	}

	public void deleteReportMouldByPageNo(Map<String, Object> params) {
		jdbcTemplate.update("delete from ebank_report_mould where report_id = ? and page_no = ?", params.get("reportId"),
				params.get("pageNo"));
	}

	public String expReportInfo(String reportId) throws Exception {
		// queryForMap throws when the id matches no report. The export leaves out report_id and
		// finance_code, so import assigns its own.
		Map<String, Object> report = jdbcTemplate.queryForMap("select report_code, report_name, data_source from ebank_report where report_id = ?", reportId);
		report.put("moulds", jdbcTemplate.queryForList("select page_no, mould_num, mould from ebank_report_mould where report_id = ? order by page_no", reportId));
		return mapper.writeValueAsString(report);
	}

	@Transactional
	public Map<String, Object> impReportInfo(byte[] bytes, String financeCode, Map<String, Object> map) throws Exception {
		// Expects the shape that expReportInfo writes: report_code, report_name, data_source and a
		// moulds list.
		Map<String, Object> report = mapper.readValue(bytes, Map.class);
		Map<String, Object> params = new HashMap<>();
		params.put("reportCode", report.get("report_code"));
		params.put("reportName", report.get("report_name"));
		params.put("dataSource", report.get("data_source"));
		params.put("financeCode", financeCode);
		// No reportId is passed, so import always creates a new report. A code that already exists
		// under this finance code fails the duplicate check.
		Map<String, Object> saved = saveOrUpdateReportInfo(params);
		if (!"success".equals(saved.get("result"))) {
			// On a duplicate, result is false and error carries the message; no template is
			// inserted.
			map.put("result", "false");
			map.put("error", saved.get("result"));
			return map;
		}
		// A missing moulds key makes this loop throw, and the exception rolls back the new report
		// row along with the transaction.
		for (Map<String, Object> mould : (List<Map<String, Object>>) report.get("moulds")) {
			jdbcTemplate.update("insert into ebank_report_mould (report_id, page_no, mould_num, mould) values (?, ?, ?, ?)",
					saved.get("report_id"), mould.get("page_no"), mould.get("mould_num"), mould.get("mould"));
		}
		// The caller's map is filled in and returned, with report_id set on success.
		map.put("report_id", saved.get("report_id"));
		return map;
	}
}
