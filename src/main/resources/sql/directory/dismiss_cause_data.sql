-- SAMPLE, not the fund's list. A few general grounds for ending an employment contract under article 35
-- of the Labour Code of the Republic of Belarus (in force since 01.01.2000); the row without an article
-- is a heading. The codes are sample numbers, not the fund's codes. The full list comes through
-- "Сервис → Загрузить справочники" and replaces this sample.
INSERT INTO dismiss_cause (code, article, cause, start_date, end_date) VALUES ('', '', 'Общие основания прекращения трудового договора', '01.01.2000', '01.01.4700');
INSERT INTO dismiss_cause (code, article, cause, start_date, end_date) VALUES ('1', 'п.1 ст.35', 'Соглашение сторон', '01.01.2000', '01.01.4700');
INSERT INTO dismiss_cause (code, article, cause, start_date, end_date) VALUES ('2', 'п.2 ст.35', 'Истечение срока трудового договора', '01.01.2000', '01.01.4700');
INSERT INTO dismiss_cause (code, article, cause, start_date, end_date) VALUES ('3', 'п.3 ст.35', 'Расторжение трудового договора по желанию работника', '01.01.2000', '01.01.4700');
INSERT INTO dismiss_cause (code, article, cause, start_date, end_date) VALUES ('4', 'п.4 ст.35', 'Расторжение трудового договора по инициативе нанимателя', '01.01.2000', '01.01.4700');
