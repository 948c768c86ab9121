-- ОКРБ 014-2017 «Занятия»: a sample of group rows (the unit groups of ISCO-08, on which the
-- classifier is built). The full list, with its position rows, comes through
-- "Сервис → Загрузить справочники".
INSERT INTO okig (group_code, index_code, name, category, rank, type, start_date, end_date) VALUES (2411, '', 'Бухгалтеры', '', '', '', '01.01.2018', '01.01.4700');
INSERT INTO okig (group_code, index_code, name, category, rank, type, start_date, end_date) VALUES (2512, '', 'Разработчики программного обеспечения', '', '', '', '01.01.2018', '01.01.4700');
INSERT INTO okig (group_code, index_code, name, category, rank, type, start_date, end_date) VALUES (4110, '', 'Офисные служащие общего профиля', '', '', '', '01.01.2018', '01.01.4700');
INSERT INTO okig (group_code, index_code, name, category, rank, type, start_date, end_date) VALUES (8322, '', 'Водители легковых автомобилей, такси и фургонов', '', '', '', '01.01.2018', '01.01.4700');
