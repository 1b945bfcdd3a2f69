/*
 * Turns bill rows into voucher XML and back, using the per-type field configuration in
 * ebank_msg_voucher_field, and signs, stores and sends vouchers. buildXml and parseXml share
 * fields, append, values and isDetail, so a field configured at header or detail level is written
 * and read at that same level. signAndSend signs the XML once per bound stamp, replaces the stored
 * ebank_voucher row for the bill and type, and sends it when a receiver is given; resend sends the
 * stored row again. send records the outcome on that row: send_status 1 with a receipt number, or
 * -1 with the error.
 */
package gov.df.f_ebank.service.assp;

import gov.df.assp.AsspClient;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 凭证报文的生成与解析、按绑定印章签章、保存并经ASSP发送
 */
@Component
public class VoucherHandler {
	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Autowired
	private AsspClient assp;

	/**
	 * 报文字段配置（field_code, bill_column, is_detail），无配置时报错
	 */
	private List<Map<String, Object>> fields(String vtCode, String financeCode) {
		// disp_order fixes element order in the XML. bill_column is lowercased, and those names
		// are the keys read from rows by append and the keys written by values, which the receive
		// manager then uses as column names.
		List<Map<String, Object>> fields = jdbcTemplate.queryForList("select field_code, lower(bill_column) bill_column, is_detail"
				+ " from ebank_msg_voucher_field where chr_code = ? and finance_code = ? order by disp_order", vtCode, financeCode);
		if (fields.isEmpty()) {
			throw new IllegalStateException("凭证类型" + vtCode + "（" + financeCode + "）没有报文配置！");
		}
		return fields;
	}

	/**
	 * 按vtCode的报文配置生成各行的凭证报文，明细行按行的id取自detailsById
	 */
	public String buildXml(String vtCode, String financeCode, List<Map<String, Object>> rows, Map<Object, List<Map<String, Object>>> detailsById) {
		List<Map<String, Object>> fields = fields(vtCode, financeCode);
		// The root carries type and finance code as escaped attributes; each row becomes one
		// Voucher element.
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Vouchers vt_code=\"")
				.append(escape(vtCode)).append("\" finance_code=\"").append(escape(financeCode)).append("\">\n");
		for (Map<String, Object> row : rows) {
			xml.append("<Voucher>\n");
			append(xml, fields, row, false);
			List<Map<String, Object>> details = detailsById.get(row.get("id"));
			// A Details block is written only when the row has a detail list under its id and at
			// least one field is configured at detail level; an empty list gives an empty block.
			if (details != null && fields.stream().anyMatch(f -> isDetail(f))) {
				xml.append("<Details>\n");
				for (Map<String, Object> detail : details) {
					xml.append("<Detail>\n");
					append(xml, fields, detail, true);
					xml.append("</Detail>\n");
				}
				xml.append("</Details>\n");
			}
			xml.append("</Voucher>\n");
		}
		return xml.append("</Vouchers>").toString();
	}

	/**
	 * 解析凭证报文：每张凭证为单据列值，其明细行列值在 "details" 下
	 */
	public List<Map<String, Object>> parseXml(String vtCode, String financeCode, String xml) throws Exception {
		List<Map<String, Object>> fields = fields(vtCode, financeCode);
		// getElementsByTagName searches all descendants, so Voucher and Detail elements are found
		// at any depth; each Detail list is taken from within its own Voucher.
		NodeList vouchers = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getElementsByTagName("Voucher");
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < vouchers.getLength(); i++) {
			Element voucher = (Element) vouchers.item(i);
			Map<String, Object> row = values(voucher, fields, false);
			List<Map<String, Object>> details = new ArrayList<Map<String, Object>>();
			NodeList lines = voucher.getElementsByTagName("Detail");
			for (int j = 0; j < lines.getLength(); j++) {
				details.add(values((Element) lines.item(j), fields, true));
			}
			// Every row gets a details list, possibly empty, which the receive manager removes
			// before inserting the row.
			row.put("details", details);
			rows.add(row);
		}
		return rows;
	}

	/**
	 * 以vtCode签章位置上绑定的各印章签章，保存凭证，to不为空时经ASSP发送，返回回执号（未发送为null）
	 */
	public String signAndSend(String vtCode, String financeCode, String billId, String billNo, String xml, String from, String to, String des) {
		// Stamps bound to any signing menu of this type for this finance code, each code once, in
		// code order, so the signatures come out in a stable order.
		List<Map<String, Object>> stamps = jdbcTemplate.queryForList("select distinct s.stamp_code from ebank_stamp_bind b"
				+ " join ebank_stamp_menu m on m.menu_id = b.menu_id join ebank_stamp s on s.stamp_id = b.stamp_id"
				+ " where m.vt_code = ? and b.finance_code = ? order by s.stamp_code", vtCode, financeCode);
		if (stamps.isEmpty()) {
			throw new IllegalStateException("凭证类型" + vtCode + "（" + financeCode + "）没有绑定签章！");
		}
		List<Map<String, Object>> signatures = new ArrayList<Map<String, Object>>();
		// Each stamp signs the whole XML, and each signature is stored with its stamp code so the
		// receiving side can verify it stamp by stamp.
		for (Map<String, Object> stamp : stamps) {
			Map<String, Object> signature = new HashMap<String, Object>();
			signature.put("stamp_code", stamp.get("stamp_code"));
			signature.put("signature", assp.sign(financeCode, (String) stamp.get("stamp_code"), xml));
			signatures.add(signature);
		}
		String id = UUID.randomUUID().toString();
		// Deleting first keeps at most one voucher stored by this method per bill and type, which
		// resend relies on when it takes the first id. The new row starts at send_status 0.
		jdbcTemplate.update("delete from ebank_voucher where bill_id = ? and vt_code = ?", billId, vtCode);
		jdbcTemplate.update("insert into ebank_voucher (id, bill_id, bill_no, vt_code, finance_code, voucher_xml, signatures, send_from, des,"
				+ " send_status, create_time) values (?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?)", id, billId, billNo, vtCode, financeCode, xml,
				new JSONArray(signatures).toString(), from, des, now());
		// Without a receiver the voucher stays saved but unsent, and null is returned.
		return to == null ? null : send(id, from, to);
	}

	/**
	 * 重新发送已签章保存的凭证，返回回执号
	 */
	public String resend(String vtCode, String billId, String from, String to) {
		List<String> ids = jdbcTemplate.queryForList("select id from ebank_voucher where bill_id = ? and vt_code = ?", String.class, billId, vtCode);
		if (ids.isEmpty()) {
			throw new IllegalStateException("凭证尚未签章，不能发送！");
		}
		return send(ids.get(0), from, to);
	}

	private String send(String id, String from, String to) {
		Map<String, Object> voucher = jdbcTemplate.queryForMap("select * from ebank_voucher where id = ?", id);
		Map<String, Object> envelope = new HashMap<String, Object>();
		// Only non-null header values go into the envelope; xml and the signature list are always
		// added.
		for (String key : new String[] { "vt_code", "finance_code", "bill_no", "des" }) {
			if (voucher.get(key) != null) {
				envelope.put(key, voucher.get(key));
			}
		}
		envelope.put("xml", voucher.get("voucher_xml"));
		envelope.put("signatures", new JSONArray((String) voucher.get("signatures")).toList());
		String receipt;
		// On failure the row is marked send_status -1 with the error and the exception is rethrown
		// wrapped, so callers see it. On success the row becomes 1 with receipt and send time, and
		// any old error is cleared.
		try {
			receipt = assp.send(from, to, envelope);
		} catch (Exception e) {
			jdbcTemplate.update("update ebank_voucher set send_from = ?, send_to = ?, send_status = -1, error_msg = ? where id = ?",
					from, to, e.getMessage(), id);
			throw new IllegalStateException("发送失败：" + e.getMessage(), e);
		}
		jdbcTemplate.update("update ebank_voucher set send_from = ?, send_to = ?, receipt_no = ?, send_status = 1, error_msg = null,"
				+ " send_time = ? where id = ?", from, to, receipt, now(), id);
		return receipt;
	}

	private static void append(StringBuilder xml, List<Map<String, Object>> fields, Map<String, Object> row, boolean detail) {
		for (Map<String, Object> field : fields) {
			// Only fields of the requested level are written, and a null value gives an empty
			// element. Field Amt for column amount with value 10.50 writes <Amt>10.50</Amt>.
			if (isDetail(field) == detail) {
				Object value = row.get(field.get("bill_column"));
				String name = (String) field.get("field_code");
				xml.append('<').append(name).append('>').append(value == null ? "" : escape(value.toString()))
						.append("</").append(name).append(">\n");
			}
		}
	}

	private static Map<String, Object> values(Element element, List<Map<String, Object>> fields, boolean detail) {
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		// Only direct children named after a field code of the requested level are read. Empty
		// text becomes null, so an empty element written for a null value reads back as null.
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			for (Map<String, Object> field : fields) {
				if (isDetail(field) == detail && field.get("field_code").equals(node.getNodeName())) {
					String text = node.getTextContent();
					values.put((String) field.get("bill_column"), text.isEmpty() ? null : text);
				}
			}
		}
		return values;
	}

	private static boolean isDetail(Map<String, Object> field) {
		// A missing is_detail counts as a header field.
		return field.get("is_detail") != null && ((Number) field.get("is_detail")).intValue() == 1;
	}

	private static String escape(String text) {
		// & is replaced first so the entities added afterwards are not escaped again; "a<b"
		// becomes "a&lt;b".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static Timestamp now() {
		// Package-visible so the receive manager takes its sign times from the same clock call.
		return new Timestamp(System.currentTimeMillis());
	}
}
