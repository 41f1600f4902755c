-- Rows of tenant 1 for the tests, loaded after stubs/welrelia/schema.sql.
INSERT INTO FDN_USER VALUES (1, 'Ana Souza'), (2, 'Bruno Lima');
INSERT INTO FDN_USERTENANT VALUES (1, 'ana', 1), (1, 'bruno', 2);
INSERT INTO FDN_ROLE VALUES (1, 'gestor', 'Gestores');
INSERT INTO FDN_GROUP VALUES (1, 'ti', 'Equipe TI');
INSERT INTO ASSUNTO VALUES (1, 5, 'Financeiro');

-- the folder (version 1000) and the two form cards were created before the period
INSERT INTO DOCUMENTO VALUES
	(1, 10, 1000, 'Pasta Contratos', 0, NULL, 'ana', '2012-06-01', 0, 0, '1', 0, 'ana', '2012-06-01', NULL, 1, 0, 0),
	(1, 20, 1, 'Contrato "2013"', 5, '2099-12-31', 'ana', '2013-03-15', 7, 1.5, '2', 10, 'bruno', '2013-04-01', 'contrato.final.pdf', 1, 0, 0),
	(1, 30, 1000, 'Ficha compra', 0, NULL, 'ana', '2012-01-01', 0, 0, '5', 0, 'ana', '2012-01-01', NULL, 0, 0, 0),
	(1, 31, 1000, 'Ficha compra', 0, NULL, 'ana', '2012-01-01', 0, 0, '5', 0, 'ana', '2012-01-01', NULL, 0, 2, 7);

INSERT INTO DEF_PROCES VALUES (1, 'compras', 'Compras'), (1, 'ferias', 'Ferias'), (1, 'viagem', 'Viagem');
INSERT INTO ESTADO_PROCES VALUES (1, 'compras', 1, 5, 'Aprovacao'), (1, 'compras', 2, 9, 'Fim'), (1, 'ferias', 1, 3, 'Cancelamento'),
	(1, 'viagem', 1, 1, 'Inicio'), (1, 'viagem', 2, 1, 'Inicio');
-- 100 open, its form in FICHA; 101 closed, its form in ML001002; 102 cancelled; 103 and 104 closed, 104's form in ML001002
INSERT INTO PROCES_WORKFLOW VALUES (1, 100, 1, 1, 'compras', 1, 'ana'), (1, 101, 0, 1, 'compras', 2, 'bruno'), (1, 102, 0, 0, 'ferias', 1, 'ana'),
	(1, 103, 0, 0, 'viagem', 1, 'bruno'), (1, 104, 0, 1, 'viagem', 2, 'ana');
INSERT INTO HISTOR_PROCES VALUES (1, 100, 1, 1, '2013-02-01'), (1, 100, 2, 5, '2013-02-03'), (1, 101, 1, 1, '2013-06-01'), (1, 101, 2, 9, '2013-06-05'),
	(1, 102, 1, 1, '2013-07-01'), (1, 102, 2, 3, '2013-07-02'), (1, 103, 1, 1, '2013-08-01'), (1, 104, 1, 1, '2013-08-02');
INSERT INTO TAR_PROCES VALUES (1, 100, 'bruno', 1, 0), (1, 100, 'Pool:Role:gestor', 1, 0), (1, 100, 'Pool:Group:ti', 1, 0), (1, 101, 'bruno', 0, 2), (1, 102, 'ana', 0, 4);
INSERT INTO ANEXO_PROCES VALUES (1, 100, 1, 30, 1000), (1, 101, 1, 31, 1000), (1, 104, 1, 31, 1000);
INSERT INTO FICHA VALUES (1, 30, 1000, 'principal', 'fornecedor', 'ACME'), (1, 30, 1000, 'principal', 'valor', 'R$ 1.234,56');
CREATE TABLE ML001002 (ID INT PRIMARY KEY, FORNECEDOR VARCHAR(100), CENTRO VARCHAR(100), VALOR VARCHAR(50));
INSERT INTO ML001002 VALUES (7, 'Globex', 'TI', '2.500,75');

INSERT INTO SOCIAL VALUES
	(1, 1, 'Ana Souza', 0, 1, 0, 0, 0, '2013-01-10 10:00:00', '2013-02-10 10:00:00'),
	(2, 1, 'Oculto', 0, 1, 1, 0, 0, '2013-01-10 10:00:00', '2013-01-10 10:00:00'),
	(10, 1, 'Comunidade TI', 1, 1, 1, 1, 0, '2013-03-01 10:00:00', '2013-03-01 10:00:00'),
	(11, 1, 'Evento Anual', 2, 2, 0, 0, 1, '2013-04-01 10:00:00', '2013-04-01 10:00:00'),
	(12, 1, 'Removida', 1, 3, 0, 0, 0, '2013-04-01 10:00:00', '2013-04-01 10:00:00');
INSERT INTO SOCIALRELATIONCOUNTER VALUES (1, 1, 1, 4), (1, 1, 2, 6), (1, 1, 3, 2), (1, 1, 4, 1), (10, 1, 3, 15);
INSERT INTO SOCIABLE VALUES (100, 1, 'SocialPost', 10, 1, 0, 0, '2013-05-01 10:00:00'), (101, 1, 'SociableComment', 10, 2, 100, 0, '2013-05-02 10:00:00'),
	(102, 1, 'SocialPost', 10, 1, 0, 1, '2013-05-02 10:00:00');
INSERT INTO SOCIABLELIKE VALUES (200, 2, 100);
INSERT INTO SOCIABLESHARE VALUES (300, 1, 101);
INSERT INTO SOCIABLEDENOUNCEMENT VALUES (400, 2, 100, '2013-05-03 10:00:00');
INSERT INTO MENTION VALUES (500, 1, 1, 101, '2013-05-04 10:00:00');
