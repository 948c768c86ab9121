-- SAMPLE, not the full classifier. ОКРБ 014-2017 «Занятия»: group rows (the unit groups of ISCO-08, on
-- which the classifier is built) and one position row under each, so that a position code can be
-- picked and checked. The position rows' numbers within the group (index_code), categories and
-- grades are illustrative, not taken from the classifier. The full list comes through
-- "Сервис → Загрузить справочники" and replaces this sample.
INSERT INTO okig (group_code, index_code, name, category, rank, type, start_date, end_date) VALUES (2411, '', 'Бухгалтеры', '', '', '', '01.01.2018', '01.01.4700');
INSERT INTO okig (group_code, index_code, name, category, rank, type, start_date, end_date) VALUES (2411, '001', 'Бухгалтер', '1-2-3-4', '', '02', '01.01.2018', '01.01.4700');
INSERT INTO okig (group_code, index_code, name, category, rank, type, start_date, end_date) VALUES (2512, '', 'Разработчики программного обеспечения', '', '', '', '01.01.2018', '01.01.4700');
INSERT INTO okig (group_code, index_code, name, category, rank, type, start_date, end_date) VALUES (2512, '001', 'Инженер-программист', '1-2-3-4', '', '02', '01.01.2018', '01.01.4700');
INSERT INTO okig (group_code, index_code, name, category, rank, type, start_date, end_date) VALUES (4110, '', 'Офисные служащие общего профиля', '', '', '', '01.01.2018', '01.01.4700');
INSERT INTO okig (group_code, index_code, name, category, rank, type, start_date, end_date) VALUES (4110, '001', 'Делопроизводитель', '', '', '00', '01.01.2018', '01.01.4700');
INSERT INTO okig (group_code, index_code, name, category, rank, type, start_date, end_date) VALUES (8322, '', 'Водители легковых автомобилей, такси и фургонов', '', '', '', '01.01.2018', '01.01.4700');
INSERT INTO okig (group_code, index_code, name, category, rank, type, start_date, end_date) VALUES (8322, '001', 'Водитель автомобиля', '', '4-5-6', '01', '01.01.2018', '01.01.4700');
