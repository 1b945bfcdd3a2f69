-- f_ebank schema (H2). Runs at every start: every statement is idempotent.
-- ebank_bill.status: 0 entered, 1 sent on (recall returns it to 0), 2 signed and sent, 3 paid, 4 cleared,
-- -1 returned.

-- shared
CREATE TABLE IF NOT EXISTS ebank_set_year (
	set_year INT PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS ebank_finance_org (
	org_code VARCHAR(42) PRIMARY KEY,
	org_name VARCHAR(200),
	finance_org VARCHAR(200),
	finance_code VARCHAR(20) NOT NULL,
	tre_no VARCHAR(42),
	tre_org_no VARCHAR(42),
	enabled INT DEFAULT 1,
	is_clear INT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS ebank_user_finance (
	user_id VARCHAR(38) NOT NULL,
	finance_code VARCHAR(20) NOT NULL,
	PRIMARY KEY (user_id, finance_code)
);

CREATE TABLE IF NOT EXISTS ebank_bill (
	id VARCHAR(38) PRIMARY KEY,
	bill_no VARCHAR(60) NOT NULL,
	finance_code VARCHAR(20),
	set_year INT,
	vt_code VARCHAR(20),
	status INT DEFAULT 0,
	amount DECIMAL(18,2),
	payer_account_no VARCHAR(60),
	payer_account_name VARCHAR(200),
	payer_account_bank VARCHAR(200),
	payee_account_no VARCHAR(60),
	payee_account_name VARCHAR(200),
	payee_account_bank VARCHAR(200),
	payee_bank_no VARCHAR(30),
	ori_bill_no VARCHAR(60),
	ori_vt_code VARCHAR(20),
	agent_bill_no VARCHAR(60),
	agent_bill_no_old VARCHAR(60),
	agent_business_no VARCHAR(60),
	is_advance INT DEFAULT 0,
	card_no VARCHAR(38),
	trans_date VARCHAR(10),
	pay_dictate_no VARCHAR(60),
	pay_msg_no VARCHAR(60),
	pay_entrust_date VARCHAR(10),
	trade_serial_no VARCHAR(60),
	trade_state VARCHAR(2),
	trade_msg VARCHAR(200),
	agency_code VARCHAR(42),
	exp_func_code VARCHAR(42),
	exp_eco_code VARCHAR(42),
	fund_type_code VARCHAR(42),
	pay_type_code VARCHAR(42),
	remark VARCHAR(500),
	error_msg VARCHAR(1000),
	create_user VARCHAR(38),
	create_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS ebank_bill_detail (
	id VARCHAR(38) PRIMARY KEY,
	bill_id VARCHAR(38) NOT NULL,
	bill_no VARCHAR(60),
	finance_code VARCHAR(20),
	set_year INT,
	amount DECIMAL(18,2),
	payee_account_no VARCHAR(60),
	payee_account_name VARCHAR(200),
	payee_account_bank VARCHAR(200),
	payee_bank_no VARCHAR(30),
	ori_detail_id VARCHAR(38),
	ori_bill_no VARCHAR(60),
	ori_vt_code VARCHAR(20),
	is_confirm INT DEFAULT 0,
	agent_business_no VARCHAR(60),
	remark VARCHAR(500)
);

CREATE TABLE IF NOT EXISTS ebank_wf_log (
	id VARCHAR(38) PRIMARY KEY,
	bill_id VARCHAR(38) NOT NULL,
	vt_code VARCHAR(20),
	action_type VARCHAR(20),
	status_from INT,
	status_to INT,
	user_id VARCHAR(38),
	remark VARCHAR(1000),
	log_time TIMESTAMP
);

-- configuration
-- Banks: every bank is top-level (the tree shows them with parent_id 'null').
CREATE TABLE IF NOT EXISTS ebank_bank (
	chr_id VARCHAR(38) PRIMARY KEY,
	chr_code VARCHAR(42) NOT NULL,
	chr_name VARCHAR(200) NOT NULL,
	org_code VARCHAR(42),
	bank_type VARCHAR(10)
);
-- Bill merge rules (合单规则): bills of one finance_code with equal values in every column of
-- rule_fields (comma-separated ebank_bill column names) become one bill of vt_code.
CREATE TABLE IF NOT EXISTS ebank_bill_rule (
	chr_id VARCHAR(38) PRIMARY KEY,
	chr_code VARCHAR(42) NOT NULL,
	chr_name VARCHAR(200) NOT NULL,
	finance_code VARCHAR(42),
	vt_code VARCHAR(10),
	rule_fields VARCHAR(1000)
);
-- Balance (额度) configuration: balances of an account_kind are grouped by ele_codes
-- (comma-separated ebank_bill column names).
CREATE TABLE IF NOT EXISTS ebank_balance_conf (
	chr_id VARCHAR(38) PRIMARY KEY,
	chr_code VARCHAR(42) NOT NULL,
	chr_name VARCHAR(200) NOT NULL,
	finance_code VARCHAR(42),
	account_kind VARCHAR(42),
	ele_codes VARCHAR(1000)
);
-- Module parameters: value chr_value of key chr_code for region rg_code (a finance code).
CREATE TABLE IF NOT EXISTS ebank_param (
	chr_id VARCHAR(38) PRIMARY KEY,
	chr_code VARCHAR(100) NOT NULL,
	chr_name VARCHAR(200),
	chr_value VARCHAR(1000),
	rg_code VARCHAR(42) NOT NULL,
	UNIQUE (chr_code, rg_code)
);

-- accounts, reconciliation, message configuration, payee bank numbers
-- account types (seeded)
CREATE TABLE IF NOT EXISTS ebank_account_type (
	chr_code VARCHAR(30) PRIMARY KEY,
	chr_name VARCHAR(100)
);
-- bank accounts
CREATE TABLE IF NOT EXISTS ebank_account (
	chr_id VARCHAR(38) PRIMARY KEY,
	account_no VARCHAR(60) NOT NULL,
	account_name VARCHAR(200),
	account_type VARCHAR(30),
	bank_code VARCHAR(60),
	bank_name VARCHAR(200),
	finance_code VARCHAR(30),
	enabled INT DEFAULT 1
);
-- account flows for reconciliation (对账); the DXP sync writes the bank's transactions here
--   trans_date 'yyyy-MM-dd'; flow_type 1 system flow (系统流水, DXP sync), 2 bank adjustment (银行调整);
--   rec_status 0 waiting (待平账), 1 balanced (已平账); rec_id: one UUID shared by the flows balanced together;
--   flow_no: the bank's serial number of the transaction (may be null)
CREATE TABLE IF NOT EXISTS ebank_account_flow (
	id VARCHAR(38) PRIMARY KEY,
	account_no VARCHAR(60) NOT NULL,
	finance_code VARCHAR(30),
	set_year INT,
	trans_date VARCHAR(10),
	amount DECIMAL(18,2),
	summary VARCHAR(200),
	flow_type INT DEFAULT 1,
	rec_status INT DEFAULT 0,
	rec_id VARCHAR(38),
	flow_no VARCHAR(60)
);
-- message (voucher format) configuration, per voucher type chr_code (= vt_code) and finance_code
CREATE TABLE IF NOT EXISTS ebank_msg_type (
	chr_code VARCHAR(30) NOT NULL,
	chr_name VARCHAR(100),
	finance_code VARCHAR(30) NOT NULL,
	PRIMARY KEY (chr_code, finance_code)
);
-- the bill columns of a message type, in order (disp_order from 1)
CREATE TABLE IF NOT EXISTS ebank_msg_bill_column (
	chr_code VARCHAR(30) NOT NULL,
	finance_code VARCHAR(30) NOT NULL,
	column_code VARCHAR(60) NOT NULL,
	column_name VARCHAR(100),
	disp_order INT
);
-- the voucher fields of a message type, in order (disp_order from 1): field_code is the XML element name,
--   bill_column the ebank_bill (or ebank_bill_detail) column it takes its value from, is_detail 1 for a detail-line field
CREATE TABLE IF NOT EXISTS ebank_msg_voucher_field (
	chr_code VARCHAR(30) NOT NULL,
	finance_code VARCHAR(30) NOT NULL,
	field_code VARCHAR(60) NOT NULL,
	field_name VARCHAR(100),
	bill_column VARCHAR(60),
	is_detail INT DEFAULT 0,
	disp_order INT
);
-- united bank numbers (联行号)
CREATE TABLE IF NOT EXISTS ebank_payee_bank (
	united_bank_no VARCHAR(30) PRIMARY KEY,
	united_bank_name VARCHAR(200),
	province_code VARCHAR(30),
	province_name VARCHAR(100),
	city_code VARCHAR(30),
	city_name VARCHAR(100),
	bankleitzahl_code VARCHAR(30),
	bankleitzahl_name VARCHAR(100)
);

-- stamps, stamp menus, voucher types
-- Stamps bound for a voucher type and finance code (for signing):
--   SELECT DISTINCT b.position_code, s.stamp_code FROM ebank_stamp_bind b
--     JOIN ebank_stamp_menu m ON m.menu_id = b.menu_id JOIN ebank_stamp s ON s.stamp_id = b.stamp_id
--     WHERE m.vt_code = ? AND b.finance_code = ?
CREATE TABLE IF NOT EXISTS ebank_stamp (
	stamp_id VARCHAR(38) PRIMARY KEY,
	stamp_code VARCHAR(50) NOT NULL,
	stamp_name VARCHAR(200),
	stamp_type VARCHAR(20),
	finance_code VARCHAR(20) NOT NULL
);
CREATE TABLE IF NOT EXISTS ebank_sys_menu (
	menu_id VARCHAR(38) PRIMARY KEY,
	menu_code VARCHAR(50) NOT NULL,
	menu_name VARCHAR(200)
);
-- menus whose buttons sign; vt_code: the voucher type they sign
CREATE TABLE IF NOT EXISTS ebank_stamp_menu (
	menu_id VARCHAR(38) PRIMARY KEY,
	menu_code VARCHAR(50) NOT NULL,
	menu_name VARCHAR(200),
	vt_code VARCHAR(20)
);
-- the stamp that signs at a position of the menu's voucher type, per finance code
CREATE TABLE IF NOT EXISTS ebank_stamp_bind (
	bind_id VARCHAR(38) PRIMARY KEY,
	menu_id VARCHAR(38) NOT NULL,
	position_code VARCHAR(20) NOT NULL,
	finance_code VARCHAR(20) NOT NULL,
	stamp_id VARCHAR(38) NOT NULL
);
CREATE TABLE IF NOT EXISTS ebank_voucher_type (
	vt_id VARCHAR(38) PRIMARY KEY,
	vt_code VARCHAR(20) NOT NULL,
	vt_name VARCHAR(200),
	finance_code VARCHAR(20) NOT NULL,
	UNIQUE (vt_code, finance_code)
);
CREATE TABLE IF NOT EXISTS ebank_voucher_position (
	position_id VARCHAR(38) PRIMARY KEY,
	vt_id VARCHAR(38) NOT NULL,
	position_code VARCHAR(20) NOT NULL,
	position_name VARCHAR(200)
);

-- vouchers signed, sent and received
CREATE TABLE IF NOT EXISTS ebank_voucher (
	id VARCHAR(38) PRIMARY KEY,
	bill_id VARCHAR(38),
	bill_no VARCHAR(60),
	vt_code VARCHAR(20),
	finance_code VARCHAR(20),
	voucher_xml CLOB,
	signatures CLOB,
	send_from VARCHAR(10),
	send_to VARCHAR(10),
	des VARCHAR(500),
	receipt_no VARCHAR(60),
	send_status INT DEFAULT 0,
	error_msg VARCHAR(1000),
	create_time TIMESTAMP,
	send_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS ebank_voucher_receive (
	voucher_id VARCHAR(60) PRIMARY KEY,
	vt_code VARCHAR(20),
	finance_code VARCHAR(20),
	set_year INT,
	bill_no VARCHAR(60),
	voucher_xml CLOB,
	signatures CLOB,
	des VARCHAR(500),
	status INT DEFAULT 0,
	error_msg VARCHAR(1000),
	bill_id VARCHAR(38),
	receive_time TIMESTAMP,
	sign_user VARCHAR(38),
	sign_time TIMESTAMP
);

-- payments

-- pay cards
-- budget units (预算单位), seeded
CREATE TABLE IF NOT EXISTS ebank_agency (
	chr_id VARCHAR(38) PRIMARY KEY,
	chr_code VARCHAR(42) NOT NULL,
	chr_name VARCHAR(200)
);

-- official pay cards (公务卡); card_id is the card number
CREATE TABLE IF NOT EXISTS ebank_pay_card (
	card_id VARCHAR(38) PRIMARY KEY,
	card_no VARCHAR(38) NOT NULL,
	card_holder VARCHAR(100),
	card_holder_no VARCHAR(60),
	card_holder_rank VARCHAR(60),
	credit_num DECIMAL(18,2),
	mobile_num VARCHAR(30),
	card_type VARCHAR(20),
	card_status VARCHAR(20),
	card_begin_date VARCHAR(20),
	card_end_date VARCHAR(20),
	card_made_date VARCHAR(20),
	card_year VARCHAR(4),
	agency_id VARCHAR(38),
	agency_code VARCHAR(42),
	agency_name VARCHAR(200),
	card_bank_id VARCHAR(38),
	card_bank_code VARCHAR(42),
	card_bank_name VARCHAR(200),
	set_year INT,
	finance_code VARCHAR(20),
	remark VARCHAR(500),
	is_send INT DEFAULT 0
);

-- clearing, balances
-- Extra columns wanted on the shared ebank_bill:
--   trans_date VARCHAR(10)         DXP transaction date (yyyy-MM-dd)
--   pay_dictate_no VARCHAR(60), pay_msg_no VARCHAR(60), pay_entrust_date VARCHAR(10)
--                                  agent refund instruction (doRefundAgentInput)
--   trade_serial_no VARCHAR(60), trade_state VARCHAR(2), trade_msg VARCHAR(200)
--                                  DXP pay trade of an advance repayment ("1" success, "0" failed)
--   element columns for balances: agency_code VARCHAR(42), exp_func_code VARCHAR(42),
--                                 exp_eco_code VARCHAR(42), fund_type_code VARCHAR(42), pay_type_code VARCHAR(42)
-- Clearing records (消账) of advances
CREATE TABLE IF NOT EXISTS ebank_advance_clear (
	id VARCHAR(38) PRIMARY KEY,
	bill_id VARCHAR(38),
	bill_no VARCHAR(60),
	finance_code VARCHAR(20),
	set_year INT,
	clear_type VARCHAR(2),        -- '0' cleared (消账), '-1' clearing undone (取消消账)
	amount DECIMAL(18,2),
	user_id VARCHAR(38),
	clear_time TIMESTAMP
);

-- reports, home portal
CREATE TABLE IF NOT EXISTS ebank_report (
	report_id VARCHAR(38) PRIMARY KEY,
	report_code VARCHAR(60) NOT NULL,
	report_name VARCHAR(200),
	data_source VARCHAR(200),
	finance_code VARCHAR(20),
	create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS ebank_report_mould (
	report_id VARCHAR(38) NOT NULL,
	page_no INT NOT NULL,
	mould_num VARCHAR(60),
	mould CLOB,
	PRIMARY KEY (report_id, page_no)
);

CREATE TABLE IF NOT EXISTS ebank_report_menu (
	report_id VARCHAR(38) NOT NULL,
	menu_id VARCHAR(38) NOT NULL,
	PRIMARY KEY (report_id, menu_id)
);

CREATE TABLE IF NOT EXISTS ebank_common_menu (
	user_id VARCHAR(38) NOT NULL,
	menu_id VARCHAR(38) NOT NULL,
	menu_code VARCHAR(60),
	menu_name VARCHAR(200),
	menu_url VARCHAR(500),
	create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
	PRIMARY KEY (user_id, menu_id)
);
