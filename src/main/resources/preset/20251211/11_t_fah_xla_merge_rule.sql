-- preset merge rule
INSERT INTO t_fah_xla_merge_rule (fid, fnumber, fissystem, fcreatorid, fcreatetime) VALUES (2360000000000001101, 'MR001', '1', 1, '2025-12-11 00:00:00');
