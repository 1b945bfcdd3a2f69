-- f_ebank seed rows. Runs at every start: every statement is idempotent.

-- shared
MERGE INTO ebank_set_year KEY(set_year) VALUES (2025);
MERGE INTO ebank_set_year KEY(set_year) VALUES (2026);
MERGE INTO ebank_finance_org (org_code, org_name, finance_org, finance_code, tre_no, tre_org_no, enabled, is_clear)
	KEY(org_code) VALUES ('110000001', '北京市财政局', '北京市财政局', '110000', '1100', '0110000', 1, 0);
MERGE INTO ebank_finance_org (org_code, org_name, finance_org, finance_code, tre_no, tre_org_no, enabled, is_clear)
	KEY(org_code) VALUES ('120000001', '天津市财政局', '天津市财政局', '120000', '1200', '0120000', 1, 0);
MERGE INTO ebank_user_finance KEY(user_id, finance_code) VALUES ('u001', '110000');
MERGE INTO ebank_user_finance KEY(user_id, finance_code) VALUES ('u001', '120000');

-- configuration
MERGE INTO ebank_bank KEY(chr_id) VALUES ('bank-102', '102', '中国工商银行', '102100099996', '1');
MERGE INTO ebank_bank KEY(chr_id) VALUES ('bank-105', '105', '中国建设银行', '105100000017', '1');

-- accounts, reconciliation, message configuration, payee bank numbers
MERGE INTO ebank_account_type KEY(chr_code) VALUES ('1', '国库单一账户');
MERGE INTO ebank_account_type KEY(chr_code) VALUES ('2', '财政零余额账户');
MERGE INTO ebank_account_type KEY(chr_code) VALUES ('3', '单位零余额账户');
MERGE INTO ebank_account_type KEY(chr_code) VALUES ('4', '财政专户');

-- stamps, stamp menus, voucher types
MERGE INTO ebank_sys_menu KEY(menu_id) VALUES ('M0101', '0101', '直接支付凭证签章发送');
MERGE INTO ebank_sys_menu KEY(menu_id) VALUES ('M0102', '0102', '授权支付凭证签章发送');
MERGE INTO ebank_sys_menu KEY(menu_id) VALUES ('M0103', '0103', '代理银行清算单签章发送');
MERGE INTO ebank_sys_menu KEY(menu_id) VALUES ('M0104', '0104', '垫款凭证签章发送');
MERGE INTO ebank_sys_menu KEY(menu_id) VALUES ('M0105', '0105', '垫款退回凭证签章发送');

-- vouchers signed, sent and received

-- payments

-- pay cards
MERGE INTO ebank_agency (chr_id, chr_code, chr_name) KEY(chr_id) VALUES ('A1001', '101001', '北京市财政局机关');
MERGE INTO ebank_agency (chr_id, chr_code, chr_name) KEY(chr_id) VALUES ('A1002', '102001', '北京市教育委员会');

-- clearing, balances
-- which voucher types the balance query reads as plan and pay vouchers
MERGE INTO ebank_param (chr_id, chr_code, chr_name, chr_value, rg_code) KEY(chr_id) VALUES
	('param-plan-110000', 'plan_vt_code', '计划凭证类型', '5106', '110000'),
	('param-pay-110000', 'pay_vt_code', '支付凭证类型', '5201,8202', '110000'),
	('param-plan-120000', 'plan_vt_code', '计划凭证类型', '5106', '120000'),
	('param-pay-120000', 'pay_vt_code', '支付凭证类型', '5201,8202', '120000');

-- reports, home portal
