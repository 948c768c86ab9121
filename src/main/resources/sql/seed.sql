-- Rows the program needs at first start.
INSERT INTO settings (parameter_name, parameter_value) VALUES ('password_enable', '0');
INSERT INTO "user" (user_name, password, login, password_enabled, access_to_all) VALUES ('admin', '0', 'admin', 0, 1);
-- General contribution rates of the fund, in percent: payer 28 (pension) + 6 (social), worker 1.
INSERT INTO rate (pension, social, worker, note) VALUES (28, 6, 1, 'Общий тариф');
