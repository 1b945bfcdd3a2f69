-- f_ebank seed rows. Runs at every start: every statement adds only the rows that are not there.

-- shared
INSERT INTO ebank_set_year (set_year) SELECT * FROM (VALUES
	(2025),
	(2026)
) s(set_year)
	WHERE NOT EXISTS (SELECT 1 FROM ebank_set_year t WHERE t.set_year = s.set_year);
INSERT INTO ebank_finance_org (org_code, org_name, finance_org, finance_code, tre_no, tre_org_no, enabled, is_clear) SELECT * FROM (VALUES
	('110000001', '北京市财政局', '北京市财政局', '110000', '1100', '0110000', 1, 0),
	('120000001', '天津市财政局', '天津市财政局', '120000', '1200', '0120000', 1, 0)
) s(org_code, org_name, finance_org, finance_code, tre_no, tre_org_no, enabled, is_clear)
	WHERE NOT EXISTS (SELECT 1 FROM ebank_finance_org t WHERE t.org_code = s.org_code);
INSERT INTO ebank_user_finance (user_id, finance_code) SELECT * FROM (VALUES
	('u001', '110000'),
	('u001', '120000')
) s(user_id, finance_code)
	WHERE NOT EXISTS (SELECT 1 FROM ebank_user_finance t WHERE t.user_id = s.user_id and t.finance_code = s.finance_code);

-- configuration
INSERT INTO ebank_bank (chr_id, chr_code, chr_name, org_code, bank_type) SELECT * FROM (VALUES
	('bank-102', '102', '中国工商银行', '102100099996', '1'),
	('bank-105', '105', '中国建设银行', '105100000017', '1')
) s(chr_id, chr_code, chr_name, org_code, bank_type)
	WHERE NOT EXISTS (SELECT 1 FROM ebank_bank t WHERE t.chr_id = s.chr_id);

-- accounts, reconciliation, message configuration, payee bank numbers
INSERT INTO ebank_account_type (chr_code, chr_name) SELECT * FROM (VALUES
	('1', '国库单一账户'),
	('2', '财政零余额账户'),
	('3', '单位零余额账户'),
	('4', '财政专户')
) s(chr_code, chr_name)
	WHERE NOT EXISTS (SELECT 1 FROM ebank_account_type t WHERE t.chr_code = s.chr_code);

-- stamps, stamp menus, voucher types
INSERT INTO ebank_sys_menu (menu_id, menu_code, menu_name) SELECT * FROM (VALUES
	('M0101', '0101', '直接支付凭证签章发送'),
	('M0102', '0102', '授权支付凭证签章发送'),
	('M0103', '0103', '代理银行清算单签章发送'),
	('M0104', '0104', '垫款凭证签章发送'),
	('M0105', '0105', '垫款退回凭证签章发送')
) s(menu_id, menu_code, menu_name)
	WHERE NOT EXISTS (SELECT 1 FROM ebank_sys_menu t WHERE t.menu_id = s.menu_id);

-- pay cards
INSERT INTO ebank_agency (chr_id, chr_code, chr_name) SELECT * FROM (VALUES
	('A1001', '101001', '北京市财政局机关'),
	('A1002', '102001', '北京市教育委员会')
) s(chr_id, chr_code, chr_name)
	WHERE NOT EXISTS (SELECT 1 FROM ebank_agency t WHERE t.chr_id = s.chr_id);

-- clearing, balances
-- which voucher types the balance query reads as plan and pay vouchers
INSERT INTO ebank_param (chr_id, chr_code, chr_name, chr_value, rg_code) SELECT * FROM (VALUES
	('param-plan-110000', 'plan_vt_code', '计划凭证类型', '5106', '110000'),
	('param-pay-110000', 'pay_vt_code', '支付凭证类型', '5201,8202', '110000'),
	('param-plan-120000', 'plan_vt_code', '计划凭证类型', '5106', '120000'),
	('param-pay-120000', 'pay_vt_code', '支付凭证类型', '5201,8202', '120000')
) s(chr_id, chr_code, chr_name, chr_value, rg_code)
	WHERE NOT EXISTS (SELECT 1 FROM ebank_param t WHERE t.chr_code = s.chr_code and t.rg_code = s.rg_code);
