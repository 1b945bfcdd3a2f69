/*
 * Stand-in for DXP, the bank's data exchange platform outside this module: it gives the bank's pay transactions
 * of a period, and carries pay trades to the bank and reports their state. Transactions and account balances come
 * from dxp/transactions.json; trades, their serial numbers and the debited balances are kept in memory.
 */
package gov.df.dxp;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class DxpClient {

	private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());

	private final JSONArray transactions;

	private final Map<String, BigDecimal> balances = new HashMap<String, BigDecimal>();

	private final Map<String, Map<String, Object>> trades = new HashMap<String, Map<String, Object>>();

	public DxpClient() throws IOException {
		try (InputStream in = getClass().getResourceAsStream("/dxp/transactions.json")) {
			JSONObject data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			transactions = data.getJSONArray("transactions");
			JSONArray accounts = data.getJSONArray("accounts");
			for (int i = 0; i < accounts.length(); i++) {
				balances.put(accounts.getJSONObject(i).getString("account_no"), accounts.getJSONObject(i).getBigDecimal("balance"));
			}
		}
	}

	/** The transactions of the dates (yyyy-MM-dd or yyyyMMdd, inclusive), pay type, ch_tx_code and finance code; empty = any. */
	public List<Map<String, Object>> queryTransactions(String bgnDate, String endDate, String payType, String chTxCode,
			String financeCode) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < transactions.length(); i++) {
			JSONObject trans = transactions.getJSONObject(i);
			String date = trans.getString("trans_date").replace("-", "");
			if ((empty(bgnDate) || date.compareTo(bgnDate.replace("-", "")) >= 0)
					&& (empty(endDate) || date.compareTo(endDate.replace("-", "")) <= 0) && matches(trans, "pay_type", payType)
					&& matches(trans, "ch_tx_code", chTxCode) && matches(trans, "finance_code", financeCode)) {
				list.add(trans.toMap());
			}
		}
		return list;
	}

	/** A pay trade: gets a serial number; debits the payer account, or fails ("0") when the balance is short. */
	public synchronized Map<String, Object> payTrade(String billNo, String payAccountNo, BigDecimal amount) {
		BigDecimal balance = balances.get(payAccountNo);
		boolean done = balance != null && balance.compareTo(amount) >= 0;
		if (done) {
			balances.put(payAccountNo, balance.subtract(amount));
		}
		Map<String, Object> trade = new HashMap<String, Object>();
		trade.put("serial_no", "DXP" + serial.incrementAndGet());
		trade.put("bill_no", billNo);
		trade.put("state", done ? "1" : "0");
		trade.put("msg", done ? "交易成功" : balance == null ? "付款账户不存在" : "余额不足");
		trades.put((String) trade.get("serial_no"), trade);
		return new HashMap<String, Object>(trade);
	}

	/** The state recorded for a trade. */
	public synchronized Map<String, Object> queryTrade(String serialNo) {
		Map<String, Object> trade = trades.get(serialNo);
		if (trade == null) {
			trade = new HashMap<String, Object>();
			trade.put("serial_no", serialNo);
			trade.put("state", "0");
			trade.put("msg", "无此交易");
		}
		return new HashMap<String, Object>(trade);
	}

	private static boolean empty(String value) {
		return value == null || value.isEmpty();
	}

	private static boolean matches(JSONObject trans, String key, String value) {
		return empty(value) || value.equals(trans.optString(key));
	}
}
