-- preset business class
INSERT INTO t_fah_biz_class (fid, fnumber, fissystem, fcreatorid, fcreatetime) VALUES (2360000000000000101, 'BC001', '1', 1, '2025-12-11 00:00:00');
