-- preset accounting rule of the preset event rule
INSERT INTO t_fah_evt_acctrule (fid, fnumber, fevtruleid, fissystem, fcreatorid, fcreatetime) VALUES (2360000000000001501, 'AR001', 2360000000000001401, '1', 1, '2025-12-11 00:00:00');
