/*
 * Stand-in for ASSP, the e-voucher security platform outside this module: it holds each finance code's
 * electronic stamps and signs with them, publishes the voucher types with their stamp positions, and carries
 * signed vouchers between finance (CZ), the people's bank (PB) and the commercial bank (CB).
 * Stamps and voucher types come from assp/*.json, the outbox and inbox folders from assp.properties
 * (a system property of the same name overrides).
 */
package gov.df.assp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class AsspClient {

	private static final List<String> PARTIES = Arrays.asList("CZ", "PB", "CB");

	private final AtomicInteger sequence = new AtomicInteger();

	private final JSONObject stamps = new JSONObject(read("/assp/stamps.json"));

	private final JSONArray voucherTypes = new JSONObject(read("/assp/voucher-types.json")).getJSONArray("voucher_types");

	private final Properties settings = new Properties();

	public AsspClient() throws IOException {
		try (InputStream in = getClass().getResourceAsStream("/assp.properties")) {
			settings.load(in);
		}
	}

	public List<Map<String, Object>> getStamps(String financeCode) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		JSONArray array = stamps.optJSONArray(financeCode);
		for (int i = 0; array != null && i < array.length(); i++) {
			Map<String, Object> stamp = array.getJSONObject(i).toMap();
			stamp.remove("key");
			list.add(stamp);
		}
		return list;
	}

	public List<Map<String, Object>> getVoucherTypes(String financeCode) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; stamps.has(financeCode) && i < voucherTypes.length(); i++) {
			list.add(voucherTypes.getJSONObject(i).toMap());
		}
		return list;
	}

	public String sign(String financeCode, String stampCode, String text) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(stampKey(financeCode, stampCode).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean verify(String financeCode, String stampCode, String text, String signature) {
		return sign(financeCode, stampCode, text).equals(signature);
	}

	public String send(String from, String to, Map<String, Object> envelope) throws IOException {
		if (!PARTIES.contains(from) || !PARTIES.contains(to)) {
			throw new IllegalArgumentException("ASSP不支持的发送方或接收方：" + from + "->" + to);
		}
		String receipt = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date())
				+ String.format("%04d", sequence.incrementAndGet() % 10000);
		JSONObject json = new JSONObject(envelope);
		json.put("from", from);
		json.put("to", to);
		json.put("receipt", receipt);
		File dir = new File(getOutbox(), to);
		dir.mkdirs();
		Files.write(new File(dir, receipt + ".json").toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		return receipt;
	}

	public List<Map<String, Object>> takeInbox() throws IOException {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		File[] files = getInbox().listFiles((dir, name) -> name.endsWith(".json"));
		if (files == null) {
			return list;
		}
		Arrays.sort(files);
		for (File file : files) {
			Map<String, Object> voucher = new JSONObject(new String(Files.readAllBytes(file.toPath()),
					StandardCharsets.UTF_8)).toMap();
			if (voucher.get("voucher_id") == null) {
				voucher.put("voucher_id", file.getName().substring(0, file.getName().length() - 5));
			}
			list.add(voucher);
			Files.delete(file.toPath());
		}
		return list;
	}

	public File getOutbox() {
		return new File(setting("assp.outbox"));
	}

	public File getInbox() {
		return new File(setting("assp.inbox"));
	}

	private String setting(String key) {
		return System.getProperty(key, settings.getProperty(key));
	}

	private String stampKey(String financeCode, String stampCode) {
		JSONArray array = stamps.optJSONArray(financeCode);
		for (int i = 0; array != null && i < array.length(); i++) {
			if (array.getJSONObject(i).getString("stamp_code").equals(stampCode)) {
				return array.getJSONObject(i).getString("key");
			}
		}
		throw new IllegalArgumentException("ASSP无此印章：" + financeCode + "/" + stampCode);
	}

	private static String read(String resource) {
		try (InputStream in = AsspClient.class.getResourceAsStream(resource)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException(resource, e);
		}
	}
}
