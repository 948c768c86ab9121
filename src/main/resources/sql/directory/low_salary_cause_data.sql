-- SAMPLE, not the fund's list. Reasons for pay below the minimum wage in PU-3; the codes are sample
-- numbers, not the fund's codes. The full list comes through "Сервис → Загрузить справочники" and
-- replaces this sample.
INSERT INTO low_salary_cause (id, description) VALUES ('1', 'Работа на условиях неполного рабочего времени');
INSERT INTO low_salary_cause (id, description) VALUES ('2', 'Приём на работу или увольнение не с начала месяца');
INSERT INTO low_salary_cause (id, description) VALUES ('3', 'Отпуск без сохранения заработной платы');
INSERT INTO low_salary_cause (id, description) VALUES ('4', 'Временная нетрудоспособность');
