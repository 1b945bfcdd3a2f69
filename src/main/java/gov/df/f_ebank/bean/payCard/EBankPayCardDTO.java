/*
 * Mutable holder for one pay card's data and the argument type of IpayCardManage.savePayCard.
 * Every field is private with a plain getter and setter that neither validates nor converts, so
 * each value stays null until set.
 */
package gov.df.f_ebank.bean.payCard;

import java.math.BigDecimal;

/**
 * 公务卡信息
 */
public class EBankPayCardDTO {
	/**
	 * Record id, kept separate from the card number in cardNo; nothing here ties the two together.
	 */
	private String cardId;
	private String cardNo;
	private String cardType;
	private String cardStatus;
	private String cardHolder;
	private String cardHolderNo;
	private String cardHolderRank;
	/**
	 * Credit amount held as BigDecimal so it stays an exact decimal. It may be null, so callers
	 * must check before doing arithmetic.
	 */
	private BigDecimal creditNum;
	private String mobileNum;
	/**
	 * The three card dates and cardYear are free-form strings; no format is enforced, and nothing
	 * checks that the begin date comes before the end date.
	 */
	private String cardBeginDate;
	private String cardEndDate;
	private String cardMadeDate;
	private String cardYear;
	/**
	 * These snake_case names give the bean properties set_year and finance_code through
	 * getSet_year and getFinance_code, so any name-based mapping must use those exact spellings.
	 */
	private String set_year;
	private String finance_code;
	/**
	 * Agency and card bank each carry an id, a code and a name, the same three parts that
	 * getAgencyDetail and getcardBankDetail return as chr_id, chr_code and chr_name. They are set
	 * independently, so nothing keeps them consistent with each other.
	 */
	private String agencyID;
	private String agencyCode;
	private String agencyName;
	private String cardBankID;
	private String cardBankCode;
	private String cardBankName;
	private String remark;

	public String getCardId() {
		return cardId;
	}

	public void setCardId(String cardId) {
		this.cardId = cardId;
	}

	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public String getCardStatus() {
		return cardStatus;
	}

	public void setCardStatus(String cardStatus) {
		this.cardStatus = cardStatus;
	}

	public String getCardHolder() {
		return cardHolder;
	}

	public void setCardHolder(String cardHolder) {
		this.cardHolder = cardHolder;
	}

	public String getCardHolderNo() {
		return cardHolderNo;
	}

	public void setCardHolderNo(String cardHolderNo) {
		this.cardHolderNo = cardHolderNo;
	}

	public String getCardHolderRank() {
		return cardHolderRank;
	}

	public void setCardHolderRank(String cardHolderRank) {
		this.cardHolderRank = cardHolderRank;
	}

	public BigDecimal getCreditNum() {
		return creditNum;
	}

	/**
	 * BigDecimal is immutable, so the stored reference cannot be altered through the caller's
	 * copy.
	 */
	public void setCreditNum(BigDecimal creditNum) {
		this.creditNum = creditNum;
	}

	public String getMobileNum() {
		return mobileNum;
	}

	public void setMobileNum(String mobileNum) {
		this.mobileNum = mobileNum;
	}

	public String getCardBeginDate() {
		return cardBeginDate;
	}

	public void setCardBeginDate(String cardBeginDate) {
		this.cardBeginDate = cardBeginDate;
	}

	public String getCardEndDate() {
		return cardEndDate;
	}

	public void setCardEndDate(String cardEndDate) {
		this.cardEndDate = cardEndDate;
	}

	public String getCardMadeDate() {
		return cardMadeDate;
	}

	public void setCardMadeDate(String cardMadeDate) {
		this.cardMadeDate = cardMadeDate;
	}

	public String getCardYear() {
		return cardYear;
	}

	public void setCardYear(String cardYear) {
		this.cardYear = cardYear;
	}

	public String getSet_year() {
		return set_year;
	}

	public void setSet_year(String set_year) {
		this.set_year = set_year;
	}

	public String getFinance_code() {
		return finance_code;
	}

	public void setFinance_code(String finance_code) {
		this.finance_code = finance_code;
	}

	public String getAgencyID() {
		return agencyID;
	}

	public void setAgencyID(String agencyID) {
		this.agencyID = agencyID;
	}

	public String getAgencyCode() {
		return agencyCode;
	}

	public void setAgencyCode(String agencyCode) {
		this.agencyCode = agencyCode;
	}

	public String getAgencyName() {
		return agencyName;
	}

	public void setAgencyName(String agencyName) {
		this.agencyName = agencyName;
	}

	public String getCardBankID() {
		return cardBankID;
	}

	public void setCardBankID(String cardBankID) {
		this.cardBankID = cardBankID;
	}

	public String getCardBankCode() {
		return cardBankCode;
	}

	public void setCardBankCode(String cardBankCode) {
		this.cardBankCode = cardBankCode;
	}

	public String getCardBankName() {
		return cardBankName;
	}

	public void setCardBankName(String cardBankName) {
		this.cardBankName = cardBankName;
	}

	public String getRemark() {
		return remark;
	}

	/**
	 * Free text, stored as given with no length limit applied here.
	 */
	public void setRemark(String remark) {
		this.remark = remark;
	}
}
