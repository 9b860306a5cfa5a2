-- preset business type
INSERT INTO t_fah_biz_type (fid, fnumber, fbizclassid, fissystem, fcreatorid, fcreatetime) VALUES (2360000000000000201, 'BT001', 2360000000000000101, '1', 1, '2025-12-11 00:00:00');
