-- preset event rule
INSERT INTO t_fah_evt_gen_rule (fid, fnumber, fsourcebill, fsourceentry, fenable, fstatus, fissystem, fcreatorid, fcreatetime)
VALUES (2360000000000001401, 'ER001', 'ar_invoice', 'entryentity', '1', 'C', '1', 1, '2025-12-11 00:00:00');
