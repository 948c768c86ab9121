-- SAMPLE, not the full list. Classes of civil servants of the Republic of Belarus (the law on the civil
-- service sets the 1st to the 15th class); the row without an index code is the heading, the code
-- shown is "code.index_code", and the codes and dates are illustrative. Unlike the other directories,
-- ranks are not in the exchange file of "Сервис → Загрузить справочники": the full list ships as
-- /sql/patch/ranks_update_<ddMMyyyy>.sql.
INSERT INTO ranks (code, index_code, name_class, start_date, end_date) VALUES ('', '', 'Классы государственных служащих', '01.01.2018', '01.01.4700');
INSERT INTO ranks (code, index_code, name_class, start_date, end_date) VALUES ('1', '1', '1-й класс', '01.01.2018', '01.01.4700');
INSERT INTO ranks (code, index_code, name_class, start_date, end_date) VALUES ('1', '2', '2-й класс', '01.01.2018', '01.01.4700');
INSERT INTO ranks (code, index_code, name_class, start_date, end_date) VALUES ('1', '3', '3-й класс', '01.01.2018', '01.01.4700');
