/*
 * Checks query text from the page against a small grammar and rebuilds it as SQL. The constructor
 * splits the text into tokens. where then walks the tokens by recursive descent: expression
 * handles and/or chains, term handles not, brackets and one comparison, and operand handles a
 * single value. Each accepted token is appended to sql, and string literals move into args as ?
 * placeholders.
 */
package gov.df.f_ebank.service.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 页面给出的查询条件与排序。条件只认列与值的比较（=、<>、<、>、like、in、between、is null）、and、or、not 与括号，
 * 其中的字符串值改为参数；排序只认列名与 asc、desc。其余写法不认
 */
public final class RequestSql {
	private static final String COLUMN = "[a-z_][a-z0-9_]*(\\.[a-z_][a-z0-9_]*)?";
	/**
	 * A token is a quoted string with '' standing for a quote, a number, a column or table.column
	 * name (keywords included), or an operator or bracket. Leading spaces are dropped from each
	 * token.
	 */
	private static final Pattern TOKEN = Pattern.compile("\\s*('([^']|'')*'|-?\\d+(\\.\\d+)?|" + COLUMN + "|<>|!=|<=|>=|[=<>(),])",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern ORDER = Pattern.compile("\\s*(order\\s+by\\s+)?" + COLUMN + "(\\s+(asc|desc))?(\\s*,\\s*" + COLUMN
			+ "(\\s+(asc|desc))?)*\\s*", Pattern.CASE_INSENSITIVE);
	private static final List<String> WORDS = Arrays.asList("and", "or", "not", "like", "in", "is", "null", "between");
	private static final List<String> COMPARISONS = Arrays.asList("=", "<>", "!=", "<", ">", "<=", ">=");

	private final String condition;
	private final List<String> tokens = new ArrayList<String>();
	private final StringBuilder sql = new StringBuilder();
	private final List<Object> args;
	private int next;

	private RequestSql(String condition, List<Object> args) {
		this.condition = condition;
		this.args = args;
		String text = condition.trim();
		Matcher matcher = TOKEN.matcher(text);
		for (int at = 0; at < text.length(); at = matcher.end()) {
			// Any character where no token can start, such as ; or a lone -, refuses the whole
			// condition.
			if (!matcher.region(at, text.length()).lookingAt()) {
				throw refused();
			}
			tokens.add(matcher.group(1));
		}
	}

	/**
	 * @return 条件（可带开头的 and），值改为 ?，依次加入 args；为空时返回空串
	 */
	public static String where(String condition, List<Object> args) {
		if (condition == null || condition.trim().isEmpty()) {
			return "";
		}
		// Example: "and status = '1' or bill_no like 'A%'" becomes " and status = ? or bill_no
		// like ?" with args 1 and A%.
		RequestSql parser = new RequestSql(condition, args);
		parser.accept("and");
		parser.expression();
		// Tokens left over after a full expression, such as a stray ), are refused.
		if (parser.next < parser.tokens.size()) {
			throw parser.refused();
		}
		return parser.sql.toString();
	}

	/**
	 * @return 原样返回排序（可带开头的 order by），为空时返回原值
	 */
	public static String order(String order) {
		if (order != null && !order.trim().isEmpty() && !ORDER.matcher(order).matches()) {
			throw new IllegalArgumentException("排序有误：" + order);
		}
		return order;
	}

	private void expression() {
		do {
			term();
		} while (accept("and") || accept("or"));
	}

	private void term() {
		if (accept("not")) {
			term();
		} else if (accept("(")) {
			expression();
			expect(")");
		} else {
			operand();
			if (accept("is")) {
				accept("not");
				expect("null");
				return;
			}
			// A not here allows not in, not between and not like. A plain comparison after not is
			// refused, so "a not = 1" fails.
			boolean not = accept("not");
			if (accept("in")) {
				expect("(");
				do {
					operand();
				} while (accept(","));
				expect(")");
			} else if (accept("between")) {
				operand();
				expect("and");
				operand();
			} else if (accept("like") || !not && next < tokens.size() && COMPARISONS.contains(tokens.get(next))
					&& accept(tokens.get(next))) {
				operand();
			} else {
				throw refused();
			}
		}
	}

	/** 列名、数字原样，字符串改为参数 */
	private void operand() {
		// Running out of tokens yields "", which is refused. Example: 'it''s' adds ? to sql and
		// it's to args.
		String token = next < tokens.size() ? tokens.get(next++) : "";
		if (token.startsWith("'")) {
			sql.append(" ?");
			args.add(token.substring(1, token.length() - 1).replace("''", "'"));
		} else if (token.matches("-?\\d.*|[a-zA-Z_].*") && !WORDS.contains(token.toLowerCase())) {
			sql.append(' ').append(token);
		} else {
			throw refused();
		}
	}

	private boolean accept(String word) {
		if (next < tokens.size() && tokens.get(next).equalsIgnoreCase(word)) {
			// The token is copied as typed, so its case is kept.
			sql.append(' ').append(tokens.get(next++));
			return true;
		}
		return false;
	}

	private void expect(String word) {
		if (!accept(word)) {
			throw refused();
		}
	}

	private IllegalArgumentException refused() {
		return new IllegalArgumentException("查询条件有误：" + condition);
	}
}
