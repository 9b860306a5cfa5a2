-- preset event line type
INSERT INTO t_fah_evt_linetype (fid, fnumber, fissystem, fcreatorid, fcreatetime) VALUES (2360000000000000301, 'LT001', '1', 1, '2025-12-11 00:00:00');
