-- preset condition
INSERT INTO t_fah_mulconditions (fid, fnumber, fissystem, fcreatorid, fcreatetime) VALUES (2360000000000001301, 'MC001', '1', 1, '2025-12-11 00:00:00');
