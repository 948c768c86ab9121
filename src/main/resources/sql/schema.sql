-- The whole schema in its final form, for SQLite and PostgreSQL alike: DataBaseService turns
-- "INTEGER PRIMARY KEY AUTOINCREMENT" into "SERIAL PRIMARY KEY" on PostgreSQL. The id is always
-- the first column; there are no foreign keys; dates are text.
CREATE TABLE package (id INTEGER PRIMARY KEY AUTOINCREMENT, year INTEGER, quarter INTEGER, status TEXT,
  organization_id INTEGER, name TEXT, unp TEXT, unpf TEXT, user_id INTEGER, type TEXT, alias TEXT,
  package_type TEXT, organization_name TEXT, head_name TEXT, phone TEXT, form_date TEXT, portal_id INTEGER,
  portal_status TEXT, portal_ticket TEXT, portal_date TEXT, portal_file_id INTEGER);
CREATE TABLE first_pu (id INTEGER PRIMARY KEY AUTOINCREMENT, package_id INTEGER, type TEXT,
  insurance_number TEXT, insurance_first_name TEXT, insurance_last_name TEXT, insurance_middle_name TEXT,
  insurance_issue_date TEXT, first_name TEXT, last_name TEXT, middle_name TEXT, birthday TEXT, sex TEXT,
  citizenship TEXT, document_serial TEXT, document_number TEXT, document_issue_date TEXT,
  document_id_number TEXT, document_authority TEXT, document_birthday TEXT, born_city TEXT,
  born_district TEXT, born_region TEXT, born_country TEXT, address TEXT, zip_code TEXT, home_phone TEXT,
  work_phone TEXT, locked_by TEXT);
CREATE TABLE second_pu (id INTEGER PRIMARY KEY AUTOINCREMENT, package_id INTEGER, insurance_number TEXT,
  first_name TEXT, last_name TEXT, middle_name TEXT, locked_by TEXT);
CREATE TABLE second_pu_hire_dismiss (id INTEGER PRIMARY KEY AUTOINCREMENT, second_pu_id INTEGER,
  hire_emp_date TEXT, hire_order_date TEXT, hire_order_number TEXT, hire_part_time_job_code TEXT,
  dismiss_date TEXT, dismiss_order_date TEXT, dismiss_order_number TEXT, dismiss_grounds_code TEXT);
CREATE TABLE second_pu_part_time (id INTEGER PRIMARY KEY AUTOINCREMENT, second_pu_id INTEGER,
  position_code TEXT, hire_emp_date TEXT, hire_order_date TEXT, hire_order_number TEXT, hire_job_code TEXT,
  hire_labor_activity_code TEXT, dismiss_date TEXT, dismiss_order_date TEXT, dismiss_order_number TEXT,
  dismiss_grounds_code TEXT);
CREATE TABLE second_pu_position (id INTEGER PRIMARY KEY AUTOINCREMENT, second_pu_id INTEGER,
  position_code TEXT, hire_emp_date TEXT, hire_order_date TEXT, hire_order_number TEXT,
  hire_labor_activity_code TEXT, qualification_order_date TEXT, qualification_order_number TEXT,
  qualification_order_assignment_date TEXT);
CREATE TABLE second_pu_r2 (id INTEGER PRIMARY KEY AUTOINCREMENT, second_pu_id INTEGER, position_code TEXT,
  name_position TEXT, subdivision_name TEXT, employment_contract_code TEXT);
CREATE TABLE second_pu_r2_position (id INTEGER PRIMARY KEY AUTOINCREMENT, second_pu_r2_id INTEGER,
  hire_emp_date TEXT, hire_order_date TEXT, hire_order_number TEXT, hire_part_time_job_code TEXT,
  dismiss_date TEXT, dismiss_order_date TEXT, dismiss_order_number TEXT, dismiss_grounds_code TEXT);
CREATE TABLE second_pu_r2_qualification (id INTEGER PRIMARY KEY AUTOINCREMENT, second_pu_r2_id INTEGER,
  assignment_date TEXT, order_date TEXT, order_number TEXT, discharge TEXT, category TEXT, work_class TEXT,
  civil_servant_class TEXT);
CREATE TABLE third_pu (id INTEGER PRIMARY KEY AUTOINCREMENT, package_id INTEGER, insurance_number TEXT,
  first_name TEXT, last_name TEXT, middle_name TEXT, category_code TEXT, order_date TEXT, order_number TEXT,
  third_pu_original_id INTEGER, year INTEGER, quarter TEXT, type TEXT, locked_by TEXT);
CREATE TABLE third_pu_payments (id INTEGER PRIMARY KEY AUTOINCREMENT, third_pu_id INTEGER,
  third_pu_original_id INTEGER, month INTEGER, min_wage_code TEXT, payment_sum NUMERIC,
  ins_non_deductible_sum NUMERIC, day_downtime_sum NUMERIC, partially_vacation_sum NUMERIC,
  correctional_labor_sum NUMERIC, aid_sum NUMERIC, maternity_sum NUMERIC, additional_day_sum NUMERIC,
  ins_accrued_contrib_worker NUMERIC, ins_accrued_contrib_pension NUMERIC, ins_accrued_contrib_social NUMERIC,
  ins_paid_contrib_worker NUMERIC, ins_paid_contrib_payer NUMERIC, ins_pay_percent_worker NUMERIC,
  ins_pay_percent_pension NUMERIC, ins_pay_percent_social NUMERIC, insurance_fee_change_date TEXT);
CREATE TABLE third_pu_experience (id INTEGER PRIMARY KEY AUTOINCREMENT, third_pu_id INTEGER,
  third_pu_original_id INTEGER, start_date TEXT, end_date TEXT, activity_code TEXT, indicator TEXT, dn TEXT,
  okpd TEXT);
CREATE TABLE third_pu_explanatory (id INTEGER PRIMARY KEY AUTOINCREMENT, package_id INTEGER, year INTEGER,
  debt INTEGER, locked_by TEXT, pf_vpl TEXT, pf_bln TEXT, pf_wst TEXT, pf_vzn TEXT, pf_upl TEXT,
  pfpy_upl TEXT, piny_upl TEXT, pi_upl TEXT, sfny_vpl TEXT, sfny_bln TEXT, sfny_wst TEXT, sfny_vzn TEXT,
  sfny_upl TEXT, smzl_vpl TEXT, smzl_bln TEXT, smzl_vzn TEXT, apu2_bln TEXT, apu2_wst TEXT, spyfpu3_vpl TEXT,
  spyfpu3_bln TEXT, spyfpu3_wst TEXT, spyfpu3_vzn TEXT, spyfpu3_upl TEXT, c4fnyipu3_vpl TEXT,
  c4fnyipu3_bln TEXT, c4fnyipu3_wst TEXT, c4fnyipu3_vzn TEXT, c4fnyipu3_upl TEXT, lp_vpl TEXT, lp_bln TEXT,
  lp_wst TEXT, lp_vzn TEXT, lp_upl TEXT, ttl_vpl TEXT, ttl_bln TEXT, ttl_wst TEXT, ttl_vzn TEXT, ttl_upl TEXT);
CREATE TABLE third_pu_explanatory_fond (id INTEGER PRIMARY KEY AUTOINCREMENT,
  third_pu_explanatory_id INTEGER, year INTEGER, upl TEXT, bln TEXT, vpl TEXT, vzn TEXT, wst TEXT);
CREATE TABLE zu1 (id INTEGER PRIMARY KEY AUTOINCREMENT, num INTEGER, type INTEGER, ils TEXT, fzl TEXT,
  izl TEXT, ozl TEXT, num_med TEXT, dfrom_ins TEXT, dfrom_med TEXT, dto_med TEXT, pr_med INTEGER,
  pr_rel INTEGER, pr_join INTEGER, ddog TEXT, ndog TEXT, package_id INTEGER, request_unpf TEXT, unpf TEXT,
  locked_by TEXT);
CREATE TABLE organization (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, unp_tax TEXT, unp_fond TEXT,
  hrd_name TEXT, hrd_phone TEXT, acc_name TEXT, acc_phone TEXT, head_name TEXT, head_phone TEXT, htp TEXT,
  visual_p6 TEXT, visual_4f TEXT, visual_ie TEXT, check_exp TEXT);
CREATE TABLE insured_person (id INTEGER PRIMARY KEY AUTOINCREMENT, first_name TEXT, last_name TEXT,
  middle_name TEXT, insurance_number TEXT, organization_id INTEGER);
CREATE TABLE name_rank (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, code TEXT, organization_id INTEGER);
CREATE TABLE subdivision_name (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, organization_id INTEGER);
CREATE TABLE staff (id INTEGER PRIMARY KEY AUTOINCREMENT, insurance_number TEXT, first_name TEXT,
  last_name TEXT, middle_name TEXT, unpf TEXT);
CREATE TABLE staff_experience (id INTEGER PRIMARY KEY AUTOINCREMENT, staff_id INTEGER, date_from TEXT,
  date_to TEXT);
CREATE TABLE portal_data_table (id INTEGER PRIMARY KEY AUTOINCREMENT, package_type TEXT, portal_id INTEGER,
  send_date TEXT, file_name TEXT, file_id INTEGER, status TEXT, ticket TEXT, unpf TEXT);
CREATE TABLE portal_file_storage (id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT);
CREATE TABLE "user" (id INTEGER PRIMARY KEY AUTOINCREMENT, user_name TEXT, password TEXT, login TEXT,
  password_enabled INTEGER, access_to_all INTEGER);
CREATE TABLE user_role (user_id INTEGER, role TEXT);
CREATE TABLE settings (parameter_name TEXT, parameter_value TEXT);
CREATE TABLE okig (id INTEGER PRIMARY KEY AUTOINCREMENT, group_code INTEGER, index_code TEXT, name TEXT,
  category TEXT, rank TEXT, type TEXT, start_date TEXT, end_date TEXT);
CREATE TABLE ranks (code TEXT, index_code TEXT, name_class TEXT, start_date TEXT, end_date TEXT);
CREATE TABLE country (code TEXT, name TEXT);
CREATE TABLE low_salary_cause (id TEXT, description TEXT);
CREATE TABLE dismiss_cause (id INTEGER PRIMARY KEY AUTOINCREMENT, code TEXT, article TEXT, cause TEXT,
  start_date TEXT, end_date TEXT);
CREATE TABLE rate (id INTEGER PRIMARY KEY AUTOINCREMENT, pension NUMERIC, social NUMERIC, worker NUMERIC,
  note TEXT);
CREATE TABLE average_salary (id INTEGER PRIMARY KEY AUTOINCREMENT, year INTEGER, month INTEGER,
  average_salary NUMERIC, minimal_salary NUMERIC);
CREATE TABLE list_of_activities (name TEXT, indicator_name TEXT, day_name TEXT);
