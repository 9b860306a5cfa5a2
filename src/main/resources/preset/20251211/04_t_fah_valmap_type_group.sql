-- preset value-map type group
INSERT INTO t_fah_valmap_type_group (fid, fnumber, fissystem, fcreatorid, fcreatetime) VALUES (2360000000000000401, 'VG001', '1', 1, '2025-12-11 00:00:00');
